package com.norvalio.main.module.online;

import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.online.OnlineUserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to OnlineUser and OnlineUserRepository and adds no operations of its own.
 */
@Service
public class OnlineUserManager extends BaseManager<OnlineUser, OnlineUserRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(OnlineUserRepository repository) {
        this.repository = repository;
    }
}
