/*
 * Spring service that applies the inherited BaseManager operations to OrderUserPhysicsServerModel
 * entities through an OrderUserPhysicsServerModelRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserPhysicsServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserPhysicsServerModelManager extends BaseManager<OrderUserPhysicsServerModel, OrderUserPhysicsServerModelRepository> {
    /**
     * Spring injects the OrderUserPhysicsServerModelRepository bean through this setter when it
     * creates the service, and the setter stores it in the repository field inherited from
     * BaseManager for the generic operations.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserPhysicsServerModelRepository repository) {
        this.repository = repository;
    }
}
