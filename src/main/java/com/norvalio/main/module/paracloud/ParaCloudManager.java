package com.norvalio.main.module.paracloud;

import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.paracloud.ParaCloudRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to ParaCloud and ParaCloudRepository and adds no operations of its own.
 */
@Service
public class ParaCloudManager extends BaseManager<ParaCloud, ParaCloudRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(ParaCloudRepository repository) {
        this.repository = repository;
    }
}
