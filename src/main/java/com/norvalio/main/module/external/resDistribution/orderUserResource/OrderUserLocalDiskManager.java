/*
 * Spring service that exposes the generic BaseManager operations for OrderUserLocalDisk entities,
 * backed by an OrderUserLocalDiskRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserLocalDiskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserLocalDiskManager extends BaseManager<OrderUserLocalDisk, OrderUserLocalDiskRepository> {
    /**
     * Spring calls this setter once when it creates the bean and passes in the
     * OrderUserLocalDiskRepository bean, which the setter places in the repository field inherited
     * from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserLocalDiskRepository repository) {
        this.repository = repository;
    }
}
