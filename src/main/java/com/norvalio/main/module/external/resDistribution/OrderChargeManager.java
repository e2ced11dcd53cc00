/*
 * Spring service that applies the inherited BaseManager operations to OrderCharge entities through
 * an OrderChargeRepository.
 */
package com.norvalio.main.module.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderCharge;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.OrderChargeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderChargeManager extends BaseManager<OrderCharge, OrderChargeRepository> {
    /**
     * Spring injects the OrderChargeRepository bean here when it builds the service, and the
     * setter stores it in the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderChargeRepository repository) {
        this.repository = repository;
    }
}
