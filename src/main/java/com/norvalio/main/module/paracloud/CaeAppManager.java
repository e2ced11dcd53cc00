package com.norvalio.main.module.paracloud;

import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.paracloud.CaeAppRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to CaeApp and CaeAppRepository and adds no operations of its own.
 */
@Service
public class CaeAppManager extends BaseManager<CaeApp, CaeAppRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(CaeAppRepository repository) {
        this.repository = repository;
    }
}
