package com.norvalio.main.module.online;

import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.online.OnlineServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OnlineServerModel and OnlineServerModelRepository and adds no operations of its own.
 */
@Service
public class OnlineServerModelManager extends BaseManager<OnlineServerModel, OnlineServerModelRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OnlineServerModelRepository repository) {
        this.repository = repository;
    }
}
