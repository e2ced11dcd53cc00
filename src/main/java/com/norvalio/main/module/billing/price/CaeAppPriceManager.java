package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.CaeAppPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.CaeAppPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to CaeAppPrice and CaeAppPriceRepository and adds no operations of its own.
 */
@Service
public class CaeAppPriceManager extends BaseManager<CaeAppPrice, CaeAppPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(CaeAppPriceRepository repository) {
        this.repository = repository;
    }
}
