/*
 * Spring service that gives WorkorderDetail records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.workorder;

import com.norvalio.main.api.model.workorder.WorkorderDetail;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.workorder.WorkorderDetailRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkorderDetailManager extends BaseManager<WorkorderDetail, WorkorderDetailRepository> {

    /**
     * Autowiring this overriding setter is how Spring puts the repository into the inherited
     * field.
     */
    @Override
    @Autowired
    public void setRepository(WorkorderDetailRepository repository) {
        this.repository = repository;
    }
}
