package com.norvalio.main.module.paracloud;

import com.norvalio.main.api.model.paracloud.ParaJob;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.paracloud.ParaJobRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to ParaJob and ParaJobRepository and adds no operations of its own.
 */
@Service
public class ParaJobManager extends BaseManager<ParaJob, ParaJobRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(ParaJobRepository repository) {
        this.repository = repository;
    }
}
