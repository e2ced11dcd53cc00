package com.norvalio.main.module.operation;

import com.norvalio.main.api.model.operation.ScriptView;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.operation.ScriptViewRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to ScriptView and ScriptViewRepository and adds no operations of its own.
 */
@Service
public class ScriptViewManager extends BaseManager<ScriptView, ScriptViewRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(ScriptViewRepository repository) {
        this.repository = repository;
    }
}
