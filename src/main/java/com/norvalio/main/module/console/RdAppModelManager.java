/*
 * Spring service for RdAppModel entities that keeps all BaseManager behaviour and only wires in
 * the RdAppModel repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.RdAppModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RdAppModelManager extends BaseManager<RdAppModel, RdAppModelRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(RdAppModelRepository rdAppModelRepository) {
        this.repository = rdAppModelRepository ;
    }

}
