/*
 * Spring service that gives ComboApp entities the inherited BaseManager operations, backed by the
 * ComboAppRepository that Spring passes to setRepository.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboAppManager extends BaseManager<ComboApp, ComboAppRepository> {
    @Override
    @Autowired
    public void setRepository(ComboAppRepository repository) {
        this.repository = repository;
    }
}
