/*
 * Registers a Spring service for AppLicenseDisPrice whose one method hands the
 * AppLicenseDisPriceRepository bean to BaseManager's repository field.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.AppLicenseDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.AppLicenseDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to AppLicenseDisPrice and AppLicenseDisPriceRepository and adds no operations of its own.
 */
@Service
public class AppLicenseDisPriceManager extends BaseManager<AppLicenseDisPrice, AppLicenseDisPriceRepository> {
    /**
     * Setter injection: Spring calls this once, after construction, with the matching repository
     * bean.
     */
    @Autowired
    @Override
    public void setRepository(AppLicenseDisPriceRepository repository) {
        // Writes the field declared in BaseManager, not a field of this class.
        this.repository = repository;
    }
}
