package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.RdAppPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to RdAppPrice and RdAppPriceRepository and adds no operations of its own.
 */
@Service
public class RdAppPriceManager extends BaseManager<RdAppPrice, RdAppPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(RdAppPriceRepository repository) {
        this.repository = repository;
    }
}
