/*
 * Wraps WiseServerNetworkRepository in a BaseManager service so WiseServerNetwork entities are
 * handled through the shared manager operations.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseServerNetwork;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseServerNetworkRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WiseServerNetworkManager extends BaseManager<WiseServerNetwork, WiseServerNetworkRepository> {

    @Override
    @Autowired
    public void setRepository(WiseServerNetworkRepository repository) {
        this.repository = repository;
    }
}
