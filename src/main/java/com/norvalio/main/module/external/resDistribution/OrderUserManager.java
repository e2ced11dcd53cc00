/*
 * Spring service that exposes the generic BaseManager operations for OrderUser entities, backed by
 * an OrderUserRepository.
 */
package com.norvalio.main.module.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.OrderUserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserManager extends BaseManager<OrderUser, OrderUserRepository> {
    /**
     * Spring calls this setter once when it creates the bean, placing the OrderUserRepository in
     * the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserRepository repository) {
        this.repository = repository;
    }
}
