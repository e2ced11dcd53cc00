package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.BindDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.BindDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to BindDisPrice and BindDisPriceRepository and adds no operations of its own.
 */
@Service
public class BindDisPriceManager extends BaseManager<BindDisPrice, BindDisPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(BindDisPriceRepository repository) {
        this.repository = repository;
    }
}
