/*
 * Spring service that gives PhysicsServerPool entities the BaseManager operations; its only own
 * code hands the PhysicsServerPool repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.PhysicsServerPoolRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicsServerPoolManager extends BaseManager<PhysicsServerPool, PhysicsServerPoolRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(PhysicsServerPoolRepository physicsServerPoolRepository) {
        this.repository = physicsServerPoolRepository ;
    }

}
