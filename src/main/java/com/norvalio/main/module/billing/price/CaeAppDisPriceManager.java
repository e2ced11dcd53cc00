package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.CaeAppDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.CaeAppDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to CaeAppDisPrice and CaeAppDisPriceRepository and adds no operations of its own.
 */
@Service
public class CaeAppDisPriceManager extends BaseManager<CaeAppDisPrice, CaeAppDisPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(CaeAppDisPriceRepository repository) {
        this.repository = repository;
    }
}
