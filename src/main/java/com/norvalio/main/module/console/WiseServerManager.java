/*
 * Spring service managing WiseServer entities; all data access comes from BaseManager via the
 * injected WiseServerRepository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseServerRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WiseServerManager extends BaseManager<WiseServer, WiseServerRepository> {

    /**
     * The container calls this at bean creation and the repository is kept in the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(WiseServerRepository repository) {
        this.repository = repository;
    }
}
