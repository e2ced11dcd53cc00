/*
 * Spring service that gives DataPerm entities the BaseManager persistence operations; the
 * repository arrives through the overridden setter, and a QueryCriteriaManager is injected
 * alongside it as a field.
 */
package com.norvalio.main.module.account.dataperm;

import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.dataperm.DataPermRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataPermManager extends BaseManager<DataPerm,DataPermRepository> {
    @Override
    @Autowired
    public void setRepository(DataPermRepository repository){
        this.repository = repository;
    }

    @Autowired
    private QueryCriteriaManager queryCriteriaManager;
}
