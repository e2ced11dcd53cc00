package com.norvalio.main.module.online;

import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.online.OnlineAdminRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OnlineAdmin and OnlineAdminRepository and adds no operations of its own.
 */
@Service
public class OnlineAdminManager extends BaseManager<OnlineAdmin, OnlineAdminRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OnlineAdminRepository repository) {
        this.repository = repository;
    }
}
