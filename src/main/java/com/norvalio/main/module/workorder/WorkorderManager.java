/*
 * Spring service that gives Workorder records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.workorder;

import com.norvalio.main.api.model.workorder.Workorder;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.workorder.WorkorderRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkorderManager extends BaseManager<Workorder, WorkorderRepository> {

    /**
     * Autowiring this overriding setter is how the repository reaches the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(WorkorderRepository repository) {
        this.repository = repository;
    }
}
