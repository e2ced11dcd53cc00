package com.norvalio.main.module.monitor;

import com.norvalio.main.api.model.monitor.RdAppLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.monitor.RdAppLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to RdAppLog and RdAppLogRepository and adds no operations of its own.
 */
@Service
public class RdAppLogManager extends BaseManager<RdAppLog, RdAppLogRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(RdAppLogRepository repository) {
        this.repository = repository;
    }
}
