/*
 * Spring service that exposes BaseManager operations for ComboPhysicsServerModel entities, with
 * ComboPhysicsServerModelRepository injected by Spring through the overridden setter so the
 * inherited methods have a repository.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboPhysicsServerModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboPhysicsServerModelManager extends BaseManager<ComboPhysicsServerModel,ComboPhysicsServerModelRepository> {
    @Override
    @Autowired
    public void setRepository(ComboPhysicsServerModelRepository repository) {
        this.repository = repository;
    }
}
