/*
 * Spring service that gives WiseServerNetwork entities the BaseManager operations; its only own
 * code hands the matching repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseServerNetwork;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseServerNetworkRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerNetworkManager extends BaseManager<WiseServerNetwork, WiseServerNetworkRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(WiseServerNetworkRepository wiseServerNetworkRepository) {
        this.repository = wiseServerNetworkRepository;
    }

}
