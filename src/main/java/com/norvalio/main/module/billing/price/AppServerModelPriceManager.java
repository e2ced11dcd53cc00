/*
 * Registers a Spring service for AppServerModelPrice whose one method hands the
 * AppServerModelPriceRepository bean to BaseManager's repository field.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.AppServerModelPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to AppServerModelPrice and AppServerModelPriceRepository and adds no operations of its own.
 */
@Service
public class AppServerModelPriceManager extends BaseManager<AppServerModelPrice, AppServerModelPriceRepository> {
    /**
     * Spring injects here by setter, calling it once after construction with the matching
     * repository bean.
     */
    @Autowired
    @Override
    public void setRepository(AppServerModelPriceRepository repository) {
        // Writes the field declared in BaseManager; nothing else in this class uses it.
        this.repository = repository;
    }
}
