/*
 * Spring service for QueryCriteria entities that adds, on top of BaseManager, a lookup of criteria
 * by a list of role ids, a resource and a key.
 */
package com.norvalio.main.module.account.dataperm;

import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.dataperm.QueryCriteriaRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QueryCriteriaManager extends BaseManager<QueryCriteria,QueryCriteriaRepository> {

    @Autowired
    @Override
    public void setRepository(QueryCriteriaRepository repository) {
        this.repository = repository;
    }

    /**
     * Delegates to the repository query, which returns an Optional; an empty Optional becomes a
     * new empty list, so callers always get a list to iterate.
     */
    public List<QueryCriteria> getByRoleIdAndResource(List<String> roleIds, String resource, String key) {
        return repository.getByRoleIdAndResource(roleIds, resource, key).orElse(new ArrayList<QueryCriteria>());
    }
}
