package com.norvalio.main.module.monitor;

import com.norvalio.main.api.model.monitor.DesktopLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.monitor.DesktopLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to DesktopLog and DesktopLogRepository and adds no operations of its own.
 */
@Service
public class DesktopLogManager extends BaseManager<DesktopLog, DesktopLogRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(DesktopLogRepository repository) {
        this.repository = repository;
    }
}
