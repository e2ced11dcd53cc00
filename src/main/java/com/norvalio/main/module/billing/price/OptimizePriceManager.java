package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.OptimizePrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.OptimizePriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OptimizePrice and OptimizePriceRepository and adds no operations of its own.
 */
@Service
public class OptimizePriceManager extends BaseManager<OptimizePrice, OptimizePriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OptimizePriceRepository repository) {
        this.repository = repository;
    }
}
