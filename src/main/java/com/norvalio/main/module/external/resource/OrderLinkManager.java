/*
 * Spring service that ties OrderLink entities to OrderLinkRepository through BaseManager; its only
 * member is the autowired setter that stores the repository in the inherited field.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderLinkRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderLinkManager extends BaseManager<OrderLink, OrderLinkRepository> {
    @Autowired
    @Override
    public void setRepository(OrderLinkRepository repository) {
        this.repository = repository;
    }
}
