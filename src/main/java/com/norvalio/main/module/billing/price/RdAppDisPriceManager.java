package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.RdAppDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.RdAppDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to RdAppDisPrice and RdAppDisPriceRepository and adds no operations of its own.
 */
@Service
public class RdAppDisPriceManager extends BaseManager<RdAppDisPrice, RdAppDisPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(RdAppDisPriceRepository repository) {
        this.repository = repository;
    }
}
