package com.norvalio.main.module.online;

import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.online.OnlineVmRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OnlineVm and OnlineVmRepository and adds no operations of its own.
 */
@Service
public class OnlineVmManager extends BaseManager<OnlineVm, OnlineVmRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OnlineVmRepository repository) {
        this.repository = repository;
    }
}
