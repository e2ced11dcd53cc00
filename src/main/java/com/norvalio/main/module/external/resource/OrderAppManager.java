/*
 * Spring service for OrderApp entities, adding nothing to BaseManager but the repository wiring.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderAppManager extends BaseManager<OrderApp, OrderAppRepository> {
    /**
     * Spring calls this setter after construction and places the OrderAppRepository bean in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(OrderAppRepository repository) {
        this.repository = repository;
    }
}
