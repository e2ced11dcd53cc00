/*
 * Spring service for AppServerModel entities that keeps all BaseManager behaviour and only wires
 * in the AppServerModel repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.AppServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppServerModelManager extends BaseManager<AppServerModel, AppServerModelRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(AppServerModelRepository appServerModelRepository) {
        this.repository = appServerModelRepository ;
    }

}
