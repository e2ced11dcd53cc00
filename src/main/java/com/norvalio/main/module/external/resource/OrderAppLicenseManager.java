/*
 * Exposes OrderAppLicense records as a Spring service bean built on BaseManager; its only code is
 * the setter through which Spring injects the repository into the inherited field.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderAppLicenseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderAppLicenseManager extends BaseManager<OrderAppLicense, OrderAppLicenseRepository> {

    @Autowired
    @Override
    public void setRepository(OrderAppLicenseRepository repository) {
        this.repository = repository;
    }
}
