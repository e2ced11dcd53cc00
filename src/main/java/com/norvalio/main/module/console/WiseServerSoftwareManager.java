/*
 * Spring service exposing the BaseManager operations for WiseServerSoftware, with
 * WiseServerSoftwareRepository supplied by the container.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseServerSoftware;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseServerSoftwareRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WiseServerSoftwareManager extends BaseManager<WiseServerSoftware, WiseServerSoftwareRepository> {

    /**
     * Setter injection: the container passes the repository bean here and it is stored in the
     * inherited field.
     */
    @Override
    @Autowired
    public void setRepository(WiseServerSoftwareRepository repository) {
        this.repository = repository;
    }
}
