package com.norvalio.main.module.billing.monitor;

import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.monitor.CheckPointRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to CheckPoint and CheckPointRepository and adds no operations of its own.
 */
@Service
public class CheckPointManager extends BaseManager<CheckPoint, CheckPointRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(CheckPointRepository repository) {
        this.repository = repository;
    }
}
