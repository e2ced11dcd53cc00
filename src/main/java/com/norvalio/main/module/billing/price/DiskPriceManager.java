package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.DiskPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to DiskPrice and DiskPriceRepository and adds no operations of its own.
 */
@Service
public class DiskPriceManager extends BaseManager<DiskPrice, DiskPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(DiskPriceRepository repository) {
        this.repository = repository;
    }
}
