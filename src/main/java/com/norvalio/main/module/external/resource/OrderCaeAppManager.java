/*
 * Declares the Spring-managed BaseManager for OrderCaeApp rows; Spring finds it through the
 * service annotation and injects OrderCaeAppRepository by calling the overridden setter.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderCaeApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderCaeAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单cae应用表
 */
@Service
public class OrderCaeAppManager extends BaseManager<OrderCaeApp, OrderCaeAppRepository> {

    @Autowired
    @Override
    public void setRepository(OrderCaeAppRepository repository) {
        this.repository = repository;
    }
}
