package com.norvalio.main.module.protal;

import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.protal.CaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to Case and CaseRepository and adds no operations of its own.
 */
@Service
public class CaseManager extends BaseManager<Case, CaseRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(CaseRepository repository) {
        this.repository = repository;
    }
}
