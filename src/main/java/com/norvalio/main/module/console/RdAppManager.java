/*
 * Spring service for RdApp entities that keeps all BaseManager behaviour and only wires in the
 * RdApp repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.RdAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RdAppManager extends BaseManager<RdApp, RdAppRepository> {

    /**
     * Spring calls this setter at wiring time with the repository bean.
     */
    @Autowired
    @Override
    public void setRepository(RdAppRepository rdAppRepository) {
        this.repository = rdAppRepository ;
    }

}
