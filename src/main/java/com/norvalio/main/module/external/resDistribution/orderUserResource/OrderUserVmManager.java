/*
 * Spring service that exposes the generic BaseManager operations for OrderUserVm entities, backed
 * by an OrderUserVmRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserVm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserVmRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserVmManager extends BaseManager<OrderUserVm, OrderUserVmRepository> {
    /**
     * Spring calls this setter once when it creates the bean and passes in the
     * OrderUserVmRepository bean, which the setter keeps in the repository field inherited from
     * BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserVmRepository repository) {
        this.repository = repository;
    }
}
