/*
 * Spring service that exposes the generic BaseManager operations for OrderUserBind entities,
 * backed by an OrderUserBindRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserBind;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserBindRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserBindManager extends BaseManager<OrderUserBind, OrderUserBindRepository> {
    /**
     * Spring calls this setter once when it creates the bean and passes in the
     * OrderUserBindRepository bean, which the setter stores in the repository field inherited from
     * BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserBindRepository repository) {
        this.repository = repository;
    }
}
