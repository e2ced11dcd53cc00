/*
 * Spring service that runs BaseManager's generic operations for ConnectedClient records. Its only
 * code of its own injects ConnectedClientRepository into the inherited repository field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.ConnectedClient;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.ConnectedClientRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectedClientManager extends BaseManager<ConnectedClient,ConnectedClientRepository> {


    @Override
    @Autowired
    public void setRepository(ConnectedClientRepository repository) {
        super.repository = repository;
    }



}
