/*
 * Spring service that applies the inherited BaseManager operations to OrderUserApp entities
 * through an OrderUserAppRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserAppManager extends BaseManager<OrderUserApp, OrderUserAppRepository> {
    /**
     * Spring injects the OrderUserAppRepository bean through this setter when it creates the
     * service, and the setter assigns it to the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserAppRepository repository) {
        this.repository = repository;
    }
}
