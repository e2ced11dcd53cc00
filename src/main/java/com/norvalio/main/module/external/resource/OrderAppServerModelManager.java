/*
 * Registers a BaseManager subclass for OrderAppServerModel as a Spring service; its single
 * override receives the matching repository and stores it in the inherited field.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderAppServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单环境模板表
 */
@Service
public class OrderAppServerModelManager extends BaseManager<OrderAppServerModel, OrderAppServerModelRepository> {

    @Autowired
    @Override
    public void setRepository(OrderAppServerModelRepository repository) {
        this.repository = repository;
    }
}
