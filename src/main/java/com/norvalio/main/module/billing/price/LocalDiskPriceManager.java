package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.LocalDiskPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.LocalDiskPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to LocalDiskPrice and LocalDiskPriceRepository and adds no operations of its own.
 */
@Service
public class LocalDiskPriceManager extends BaseManager<LocalDiskPrice, LocalDiskPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(LocalDiskPriceRepository repository) {
        this.repository = repository;
    }
}
