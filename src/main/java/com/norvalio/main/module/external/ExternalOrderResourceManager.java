/*
 * Spring service exposing BaseManager operations for ExternalOrderResource entities, backed by the
 * injected ExternalOrderResourceRepository.
 */
package com.norvalio.main.module.external;

import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.ExternalOrderResourceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalOrderResourceManager extends BaseManager<ExternalOrderResource, ExternalOrderResourceRepository> {

    /**
     * The container calls this setter during bean creation and the repository is stored in the
     * inherited field.
     */
    @Override
    @Autowired
    public void setRepository(ExternalOrderResourceRepository repository) {
        this.repository = repository;
    }
}
