/*
 * Spring service that gives ThreeDEComponent records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.threede;

import com.norvalio.main.api.model.threede.ThreeDEComponent;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.threede.ThreeDEComponentRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThreeDEComponentManager extends BaseManager<ThreeDEComponent, ThreeDEComponentRepository> {

    /**
     * Autowiring this overriding setter is how Spring puts the repository into the inherited
     * field.
     */
    @Override
    @Autowired
    public void setRepository(ThreeDEComponentRepository repository) {
        this.repository = repository;
    }
}
