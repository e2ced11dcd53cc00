package com.norvalio.main.module.paracloud;

import com.norvalio.main.api.model.paracloud.UserOtp;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.paracloud.UserOtpRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to UserOtp and UserOtpRepository and adds no operations of its own.
 */
@Service
public class UserOtpManager extends BaseManager<UserOtp, UserOtpRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(UserOtpRepository repository) {
        this.repository = repository;
    }
}
