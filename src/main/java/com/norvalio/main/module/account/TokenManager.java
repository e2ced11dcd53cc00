/*
 * Spring service that runs BaseManager's generic operations on Role records through
 * RoleRepository, the same entity and repository types RoleManager uses.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.RoleRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenManager extends BaseManager<Role,RoleRepository>{


    @Override
    @Autowired
    public void setRepository(RoleRepository repository) {
        super.repository = repository;
    }


}
