/*
 * Spring service that gives ThreeDEGroup records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.threede;

import com.norvalio.main.api.model.threede.ThreeDEGroup;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.threede.ThreeDEGroupRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThreeDEGroupManager extends BaseManager<ThreeDEGroup, ThreeDEGroupRepository> {

    /**
     * Autowiring this overriding setter is how Spring puts the repository into the inherited
     * field.
     */
    @Override
    @Autowired
    public void setRepository(ThreeDEGroupRepository repository) {
        this.repository = repository;
    }
}
