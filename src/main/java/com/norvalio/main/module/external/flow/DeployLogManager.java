/*
 * Spring service that applies the generic BaseManager operations to DeployLog entities through a
 * DeployLogRepository.
 */
package com.norvalio.main.module.external.flow;

import com.norvalio.main.api.model.external.flow.DeployLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.flow.DeployLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeployLogManager extends BaseManager<DeployLog,DeployLogRepository> {
    /**
     * Spring calls this setter once when it creates the bean, storing the DeployLogRepository in
     * the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(DeployLogRepository repository){
        this.repository = repository;
    }
}
