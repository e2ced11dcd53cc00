/*
 * BaseManager-backed Spring service for MainUser; Spring wires MainUserRepository into it through
 * the overridden, autowired setter, and the class has no other members.
 */
package com.norvalio.main.module.maindatabase;

import com.norvalio.main.api.model.maindatabase.MainUser;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.maindatabase.MainUserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MainUserManager extends BaseManager<MainUser, MainUserRepository> {

    @Autowired
    @Override
    public void setRepository(MainUserRepository repository) {
        this.repository = repository;
    }

}
