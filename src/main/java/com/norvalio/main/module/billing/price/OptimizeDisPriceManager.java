/*
 * Spring service binding the generic BaseManager to OptimizeDisPrice: the container passes the
 * typed repository to the setter below, and the inherited code then uses it.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.OptimizeDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.OptimizeDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OptimizeDisPrice and OptimizeDisPriceRepository and adds no operations of its own.
 */
@Service
public class OptimizeDisPriceManager extends BaseManager<OptimizeDisPrice, OptimizeDisPriceRepository> {
    @Autowired
    @Override
    public void setRepository(OptimizeDisPriceRepository repository) {
        // Sets the field inherited from BaseManager rather than a field of this class, so the base
        // class reads this repository.
        this.repository = repository;
    }
}
