/*
 * Spring service that runs BaseManager's generic operations for RolePerm records. Its only code of
 * its own injects RolePermRepository into the inherited repository field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.RolePermRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RolePermManager extends BaseManager<RolePerm,RolePermRepository>{



    @Override
    @Autowired
    public void setRepository(RolePermRepository repository) {
        super.repository = repository;
    }



}
