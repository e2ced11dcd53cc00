/*
 * Spring service giving OrderPhysicsServerModel a BaseManager with no extra methods.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderPhysicsServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单物理主机模板table
 */
@Service
public class OrderPhysicsServerModelManager extends BaseManager<OrderPhysicsServerModel, OrderPhysicsServerModelRepository> {
    /**
     * The autowired override lets Spring pass in the matching repository bean, which is then kept
     * in the inherited repository field.
     */
    @Autowired
    @Override
    public void setRepository(OrderPhysicsServerModelRepository repository) {
        this.repository = repository;
    }
}
