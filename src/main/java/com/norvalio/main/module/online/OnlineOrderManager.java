package com.norvalio.main.module.online;

import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.online.OnlineOrderRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OnlineOrder and OnlineOrderRepository and adds no operations of its own.
 */
@Service
public class OnlineOrderManager extends BaseManager<OnlineOrder, OnlineOrderRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OnlineOrderRepository repository) {
        this.repository = repository;
    }
}
