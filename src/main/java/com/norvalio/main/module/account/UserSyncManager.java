/*
 * Spring service that gives UserSync entities the generic BaseManager operations; the container
 * calls the overridden setter, which stores the UserSyncRepository in the inherited repository
 * field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.UserSyncRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSyncManager extends BaseManager<UserSync, UserSyncRepository> {
    @Override
    @Autowired
    public void setRepository(UserSyncRepository repository) {
        this.repository = repository;
    }
}
