package com.norvalio.main.module.monitor;

import com.norvalio.main.api.model.monitor.PowerLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.monitor.PowerLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to PowerLog and PowerLogRepository and adds no operations of its own.
 */
@Service
public class PowerLogManager extends BaseManager<PowerLog, PowerLogRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(PowerLogRepository repository) {
        this.repository = repository;
    }
}
