/*
 * Spring service binding OrderDisk entities to BaseManager, with no logic of its own.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderDisk;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderDiskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单磁盘表
 */
@Service
public class OrderDiskManager extends BaseManager<OrderDisk, OrderDiskRepository> {
    /**
     * Overrides the base setter so that Spring, autowiring by type, supplies the
     * OrderDiskRepository bean.
     */
    @Autowired
    @Override
    public void setRepository(OrderDiskRepository repository) {
        this.repository = repository;
    }
}
