/*
 * Spring service that gives Perm records BaseManager's generic operations. Its only code of its
 * own injects PermRepository into the inherited repository field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Perm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.PermRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermManager extends BaseManager<Perm,PermRepository>{



    @Override
    @Autowired
    public void setRepository(PermRepository repository) {
        super.repository = repository;
    }



}
