/*
 * Spring service that gives OrderUserResource entities the shared BaseManager operations, working
 * over an OrderUserResourceRepository.
 */
package com.norvalio.main.module.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderUserResource;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.OrderUserResourceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserResourceManager extends BaseManager<OrderUserResource, OrderUserResourceRepository> {
    /**
     * Spring calls this setter when it builds the bean and hands in the
     * OrderUserResourceRepository bean, which is kept in the inherited repository field.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserResourceRepository repository) {
        this.repository = repository;
    }
}
