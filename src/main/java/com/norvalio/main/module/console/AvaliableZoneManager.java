/*
 * Spring service for AvaliableZone entities that keeps all BaseManager behaviour and only wires in
 * the AvaliableZone repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.AvaliableZoneRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AvaliableZoneManager extends BaseManager<AvaliableZone, AvaliableZoneRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(AvaliableZoneRepository avaliableZoneRepository) {
        this.repository = avaliableZoneRepository ;
    }

}
