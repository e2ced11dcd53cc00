package com.norvalio.main.module.monitor;

import com.norvalio.main.api.model.monitor.OperationLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.monitor.OperationLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OperationLog and OperationLogRepository and adds no operations of its own.
 */
@Service
public class OperationLogManager extends BaseManager<OperationLog, OperationLogRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OperationLogRepository repository) {
        this.repository = repository;
    }
}
