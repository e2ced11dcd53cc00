/*
 * Spring service for LinkPackage entities that keeps all BaseManager behaviour and only wires in
 * the LinkPackage repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.LinkPackageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LinkPackageManager extends BaseManager<LinkPackage, LinkPackageRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(LinkPackageRepository linkPackageRepository) {
        this.repository = linkPackageRepository ;
    }
}
