/*
 * Spring service for ModelTree entities on BaseManager; its single method receives
 * ModelTreeRepository from Spring and stores it in the inherited repository field.
 */
package com.norvalio.main.module.market;

import com.norvalio.main.api.model.market.ModelTree;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.market.ModelTreeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelTreeManager extends BaseManager<ModelTree, ModelTreeRepository> {

    @Autowired
    @Override
    public void setRepository(ModelTreeRepository repository) {
        this.repository = repository;
    }
}
