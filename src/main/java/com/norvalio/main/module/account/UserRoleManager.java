/*
 * Spring service that gives UserRole entities the generic BaseManager operations; the container
 * calls the overridden setter, which stores the UserRoleRepository in the inherited repository
 * field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.UserRoleRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserRoleManager extends BaseManager<UserRole,UserRoleRepository>{
    @Autowired
    @Override
    public void setRepository(UserRoleRepository repository) {
        this.repository = repository;
    }
}
