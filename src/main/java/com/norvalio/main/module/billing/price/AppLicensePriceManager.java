package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.AppLicensePrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.AppLicensePriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to AppLicensePrice and AppLicensePriceRepository and adds no operations of its own.
 */
@Service
public class AppLicensePriceManager extends BaseManager<AppLicensePrice, AppLicensePriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(AppLicensePriceRepository repository) {
        this.repository = repository;
    }
}
