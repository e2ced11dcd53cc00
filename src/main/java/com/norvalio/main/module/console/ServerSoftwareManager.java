/*
 * Spring service that gives WiseServerSoftware entities the BaseManager operations; its only own
 * code hands the matching repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseServerSoftware;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseServerSoftwareRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerSoftwareManager extends BaseManager<WiseServerSoftware, WiseServerSoftwareRepository> {

    /**
     * Spring calls this setter at wiring time, storing the injected repository bean in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(WiseServerSoftwareRepository wiseServerSoftwareRepository) {
        this.repository = wiseServerSoftwareRepository;
    }


}
