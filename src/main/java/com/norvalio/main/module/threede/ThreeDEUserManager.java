/*
 * Spring service that gives ThreeDEUser records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.threede;

import com.norvalio.main.api.model.threede.ThreeDEUser;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.threede.ThreeDEUserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThreeDEUserManager extends BaseManager<ThreeDEUser, ThreeDEUserRepository> {

    /**
     * Autowiring this overriding setter is how the repository reaches the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(ThreeDEUserRepository repository) {
        this.repository = repository;
    }
}
