/*
 * Makes OrderOptimize records available as a Spring service on top of BaseManager, which receives
 * its OrderOptimizeRepository from Spring through the autowired setter override.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderOptimizeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderOptimizeManager extends BaseManager<OrderOptimize, OrderOptimizeRepository> {
    @Autowired
    @Override
    public void setRepository(OrderOptimizeRepository repository) {
        this.repository = repository;
    }
}
