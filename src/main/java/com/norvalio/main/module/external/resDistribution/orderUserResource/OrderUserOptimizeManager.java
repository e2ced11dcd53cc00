/*
 * Spring service that gives OrderUserOptimize entities the shared BaseManager operations, working
 * over an OrderUserOptimizeRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserOptimize;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserOptimizeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserOptimizeManager extends BaseManager<OrderUserOptimize, OrderUserOptimizeRepository> {
    /**
     * Spring calls this setter when it builds the bean and supplies the
     * OrderUserOptimizeRepository bean, which the setter assigns to the repository field inherited
     * from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserOptimizeRepository repository) {
        this.repository = repository;
    }
}
