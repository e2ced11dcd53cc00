/*
 * Spring service for Role records built on BaseManager. It adds one lookup of the roles held by a
 * user.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Role;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.RoleRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleManager extends BaseManager<Role,RoleRepository>{



    @Override
    @Autowired
    public void setRepository(RoleRepository repository) {
        super.repository = repository;
    }

    /**
     * A user with no roles gets an empty list, never null.
     */
    public List<Role> findByUserId(String userId) {
        // Queries through the inherited repository field, which is typed as RoleRepository here,
        // so no cast is needed.
        return repository.findByUserId(userId).orElse(new ArrayList<>());
    }
}
