/*
 * Registers a Spring service for AppServerModelDisPrice whose one method hands the
 * AppServerModelDisPriceRepository bean to BaseManager's repository field.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.AppServerModelDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.AppServerModelDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to AppServerModelDisPrice and AppServerModelDisPriceRepository and adds no operations of its own.
 */
@Service
public class AppServerModelDisPriceManager extends BaseManager<AppServerModelDisPrice, AppServerModelDisPriceRepository> {
    /**
     * The parameter type matches BaseManager's second type argument, which lets this override the
     * generic setter while Spring injects by type.
     */
    @Autowired
    @Override
    public void setRepository(AppServerModelDisPriceRepository repository) {
        // Stores the bean in the inherited field, so BaseManager code reading repository uses it.
        this.repository = repository;
    }
}
