/*
 * Spring service that gives ClientHeartBeat entities the BaseManager operations; its only own code
 * hands the ClientHeartBeat repository to the base class.
 */
package com.norvalio.main.module.client;

import com.norvalio.main.api.model.client.ClientHeartBeat;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.client.ClientHeartBeatRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientHeartBeatManager extends BaseManager<ClientHeartBeat, ClientHeartBeatRepository> {

    /**
     * Spring calls this setter while wiring the bean, passing the repository bean to store in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(ClientHeartBeatRepository clientHeartBeatRepository) {
        this.repository = clientHeartBeatRepository ;
    }

}
