/*
 * Wraps ExternalOrderIssueRepository in a BaseManager service so ExternalOrderIssue entities use
 * the shared manager operations.
 */
package com.norvalio.main.module.external;

import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.ExternalOrderIssueRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalOrderIssueManager extends BaseManager<ExternalOrderIssue, ExternalOrderIssueRepository> {

    @Override
    @Autowired
    public void setRepository(ExternalOrderIssueRepository repository) {
        this.repository = repository;
    }
}
