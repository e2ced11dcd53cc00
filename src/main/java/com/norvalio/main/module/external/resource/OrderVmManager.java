/*
 * Spring service for OrderVm entities; it only wires OrderVmRepository into BaseManager through
 * the autowired setter, which stores the bean in the inherited field.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderVm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderVmRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单云服务器
 */
@Service
public class OrderVmManager extends BaseManager<OrderVm, OrderVmRepository> {
    @Autowired
    @Override
    public void setRepository(OrderVmRepository repository) {
        this.repository = repository;
    }
}
