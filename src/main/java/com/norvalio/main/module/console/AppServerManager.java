/*
 * Spring service for AppServer entities that keeps all BaseManager behaviour and only wires in the
 * AppServer repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.AppServerRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppServerManager extends BaseManager<AppServer, AppServerRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(AppServerRepository appServerRepository) {
        this.repository = appServerRepository ;
    }
}
