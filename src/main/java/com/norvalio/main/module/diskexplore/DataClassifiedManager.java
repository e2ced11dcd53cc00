/*
 * Spring service that handles DataClassified entities through the inherited BaseManager
 * operations, using DataClassifiedRepository.
 */
package com.norvalio.main.module.diskexplore;

import com.norvalio.main.api.model.diskexplore.DataClassified;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.diskexplore.DataClassifiedRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataClassifiedManager extends BaseManager<DataClassified, DataClassifiedRepository> {

    /**
     * Spring calls this at bean creation; the repository lands in the field declared by
     * BaseManager.
     */
    @Override
    @Autowired
    public void setRepository(DataClassifiedRepository repository) {
        this.repository = repository;
    }
}
