/*
 * Spring service that gives TrailRequest records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.trail;

import com.norvalio.main.api.model.trail.TrailRequest;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.trail.TrailRequestRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrailRequestManager extends BaseManager<TrailRequest, TrailRequestRepository> {

    /**
     * Autowiring this overriding setter is how the repository reaches the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(TrailRequestRepository repository) {
        this.repository = repository;
    }
}
