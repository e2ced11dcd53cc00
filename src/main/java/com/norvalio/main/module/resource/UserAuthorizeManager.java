/*
 * Provides a BaseManager for UserAuthorize entities, adding nothing beyond receiving its
 * repository.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.resource.UserAuthorizeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserAuthorizeManager extends BaseManager<UserAuthorize, UserAuthorizeRepository> {
    /**
     * The repository is injected through this setter and kept in the field inherited from
     * BaseManager.
     */
    @Override
    @Autowired
    public void setRepository(UserAuthorizeRepository repository) {
        this.repository = repository;
    }

}
