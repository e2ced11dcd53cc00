/*
 * Spring service that gives UserBus records BaseManager's generic operations. Its only code of its
 * own injects UserBusRepository into the inherited field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.UserBus;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.UserBusRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserBusManager extends BaseManager<UserBus,UserBusRepository> {



    @Override
    @Autowired
    public void setRepository(UserBusRepository repository) {
        super.repository = repository;
    }



}
