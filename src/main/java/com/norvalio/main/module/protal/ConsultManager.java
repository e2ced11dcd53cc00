package com.norvalio.main.module.protal;

import com.norvalio.main.api.model.protal.Consult;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.protal.ConsultRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to Consult and ConsultRepository and adds no operations of its own.
 */
@Service
public class ConsultManager extends BaseManager<Consult, ConsultRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(ConsultRepository repository) {
        this.repository = repository;
    }
}
