/*
 * Spring service for MainOrg entities that relies entirely on BaseManager and contributes only the
 * setter Spring uses to inject MainOrgRepository into the inherited field.
 */
package com.norvalio.main.module.maindatabase;

import com.norvalio.main.api.model.maindatabase.MainOrg;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.maindatabase.MainOrgRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MainOrgManager extends BaseManager<MainOrg, MainOrgRepository> {

    @Autowired
    @Override
    public void setRepository(MainOrgRepository repository) {
        this.repository = repository;
    }
}
