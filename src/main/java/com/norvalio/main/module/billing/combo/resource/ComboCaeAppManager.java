/*
 * Spring service that exposes BaseManager operations for ComboCaeApp entities, backed by the
 * ComboCaeAppRepository bean injected through the overridden setRepository.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboCaeApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboCaeAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboCaeAppManager extends BaseManager<ComboCaeApp,ComboCaeAppRepository>{

    @Override
    @Autowired
    public void setRepository(ComboCaeAppRepository repository) {
        this.repository = repository;
    }
}
