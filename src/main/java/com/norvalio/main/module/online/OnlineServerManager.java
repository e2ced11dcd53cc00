package com.norvalio.main.module.online;

import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.online.OnlineServerRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OnlineServer and OnlineServerRepository and adds no operations of its own.
 */
@Service
public class OnlineServerManager extends BaseManager<OnlineServer, OnlineServerRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OnlineServerRepository repository) {
        this.repository = repository;
    }
}
