/*
 * Spring service that gives OrderChargeDetail entities the shared BaseManager operations, working
 * through an OrderChargeDetailRepository.
 */
package com.norvalio.main.module.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.OrderChargeDetailRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderChargeDetailManager extends BaseManager<OrderChargeDetail, OrderChargeDetailRepository> {
    /**
     * Spring calls this setter when it creates the bean and passes in the
     * OrderChargeDetailRepository bean, which goes into the repository field inherited from
     * BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderChargeDetailRepository repository) {
        this.repository = repository;
    }
}
