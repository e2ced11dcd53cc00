/*
 * Gives UserResourceHistory records the shared BaseManager behaviour, adding nothing but setter
 * injection of the concrete repository into the inherited field.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.resource.UserResourceHistoryRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserResourceHistoryManager extends BaseManager<UserResourceHistory, UserResourceHistoryRepository> {
    /**
     * Called by Spring when the bean is wired.
     */
    @Override
    @Autowired
    public void setRepository(UserResourceHistoryRepository repository) {
        super.repository = repository;
    }
}
