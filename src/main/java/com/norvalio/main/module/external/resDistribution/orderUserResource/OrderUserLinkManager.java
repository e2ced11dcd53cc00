/*
 * Spring service that applies the inherited BaseManager operations to OrderUserLink entities
 * through an OrderUserLinkRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserLinkRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserLinkManager extends BaseManager<OrderUserLink, OrderUserLinkRepository> {
    /**
     * Spring injects the OrderUserLinkRepository bean through this setter when it creates the
     * service, and the setter keeps it in the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserLinkRepository repository) {
        this.repository = repository;
    }
}
