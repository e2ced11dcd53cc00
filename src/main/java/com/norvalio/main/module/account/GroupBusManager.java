/*
 * Spring service that runs BaseManager's generic operations for GroupBus records. Its only code of
 * its own injects GroupBusRepository into the inherited repository field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.GroupBusRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupBusManager extends BaseManager<GroupBus,GroupBusRepository> {



    @Override
    @Autowired
    public void setRepository(GroupBusRepository repository) {
        super.repository = repository;
    }



}
