/*
 * Spring service giving OrderBind entities a BaseManager; it holds no state beyond the repository,
 * whose bean Spring supplies through the autowired setter below.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderBindRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderBindManager extends BaseManager<OrderBind, OrderBindRepository> {
    @Autowired
    @Override
    public void setRepository(OrderBindRepository repository) {
        this.repository = repository;
    }
}
