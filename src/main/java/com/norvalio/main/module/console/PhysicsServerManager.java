/*
 * Spring service for PhysicsServer entities that keeps all BaseManager behaviour and only wires in
 * the PhysicsServer repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.PhysicsServerRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicsServerManager extends BaseManager<PhysicsServer, PhysicsServerRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(PhysicsServerRepository physicsServerRepository) {
        this.repository = physicsServerRepository ;
    }

}
