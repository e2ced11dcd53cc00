/*
 * Spring service binding the generic BaseManager to LocalDiskDisPrice: the container hands the
 * matching repository to the overridden setter, and the inherited code works through it.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.LocalDiskDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.LocalDiskDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to LocalDiskDisPrice and LocalDiskDisPriceRepository and adds no operations of its own.
 */
@Service
public class LocalDiskDisPriceManager extends BaseManager<LocalDiskDisPrice, LocalDiskDisPriceRepository> {
    @Autowired
    @Override
    public void setRepository(LocalDiskDisPriceRepository repository) {
        // Writes the field inherited from BaseManager, so code in the base class sees this
        // repository.
        this.repository = repository;
    }
}
