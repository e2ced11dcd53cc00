package com.norvalio.main.module.operation;

import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.operation.ProfileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to Profile and ProfileRepository and adds no operations of its own.
 */
@Service
public class ProfileManager extends BaseManager<Profile, ProfileRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(ProfileRepository repository) {
        this.repository = repository;
    }
}
