/*
 * Spring service for OrderLocalDisk entities built on BaseManager, with no logic of its own.
 */
package com.norvalio.main.module.external.resource;

import com.norvalio.main.api.model.external.resource.OrderLocalDisk;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resource.OrderLocalDiskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单中使用的本地磁盘
 */
@Service
public class OrderLocalDiskManager extends BaseManager<OrderLocalDisk, OrderLocalDiskRepository> {
    /**
     * Spring calls this with the OrderLocalDiskRepository bean once the service has been
     * constructed.
     */
    @Autowired
    @Override
    public void setRepository(OrderLocalDiskRepository repository) {
        this.repository = repository;
    }
}
