package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.BindPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to BindPrice and BindPriceRepository and adds no operations of its own.
 */
@Service
public class BindPriceManager extends BaseManager<BindPrice, BindPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(BindPriceRepository repository) {
        this.repository = repository;
    }
}
