package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.DiskDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.DiskDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to DiskDisPrice and DiskDisPriceRepository and adds no operations of its own.
 */
@Service
public class DiskDisPriceManager extends BaseManager<DiskDisPrice, DiskDisPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(DiskDisPriceRepository repository) {
        this.repository = repository;
    }
}
