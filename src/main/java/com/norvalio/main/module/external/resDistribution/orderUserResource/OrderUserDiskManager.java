/*
 * Spring service that gives OrderUserDisk entities the shared BaseManager operations, working
 * through an OrderUserDiskRepository.
 */
package com.norvalio.main.module.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.resDistribution.orderUserResource.OrderUserDiskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderUserDiskManager extends BaseManager<OrderUserDisk, OrderUserDiskRepository> {
    /**
     * Spring calls this setter when it builds the bean and supplies the OrderUserDiskRepository
     * bean, which is written into the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(OrderUserDiskRepository repository) {
        this.repository = repository;
    }
}
