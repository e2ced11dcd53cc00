/*
 * Spring service that exposes the inherited BaseManager operations for BusinessFlow entities,
 * backed by a BusinessFlowRepository.
 */
package com.norvalio.main.module.external.flow;

import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.flow.BusinessFlowRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessFlowManager extends BaseManager<BusinessFlow,BusinessFlowRepository> {
    /**
     * Spring injects the BusinessFlowRepository bean here when it creates the service, and the
     * setter fills the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(BusinessFlowRepository repository){
        this.repository = repository;
    }
}
