/*
 * Spring service that exposes BaseManager operations for ComboAppServerModel entities, relying on
 * Spring to inject ComboAppServerModelRepository through the overridden setter.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboAppServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboAppServerModelManager extends BaseManager<ComboAppServerModel,ComboAppServerModelRepository> {
    @Override
    @Autowired
    public void setRepository(ComboAppServerModelRepository repository) {
        this.repository = repository;
    }
}
