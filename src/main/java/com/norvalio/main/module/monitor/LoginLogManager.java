package com.norvalio.main.module.monitor;

import com.norvalio.main.api.model.monitor.LoginLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.monitor.LoginLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to LoginLog and LoginLogRepository and adds no operations of its own.
 */
@Service
public class LoginLogManager extends BaseManager<LoginLog, LoginLogRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(LoginLogRepository repository) {
        this.repository = repository;
    }
}
