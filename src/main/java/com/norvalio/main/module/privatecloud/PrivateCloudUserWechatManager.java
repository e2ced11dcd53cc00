/*
 * Spring service binding the generic BaseManager to PrivateCloudUserWechat: the container injects
 * the typed repository through the overridden setter, and the inherited code then works through
 * that stored repository.
 */
package com.norvalio.main.module.privatecloud;

import com.norvalio.main.api.model.privatecloud.PrivateCloudUserWechat;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.privatecloud.PrivateCloudUserWechatRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to PrivateCloudUserWechat and PrivateCloudUserWechatRepository and adds no operations of its own.
 */
@Service
public class PrivateCloudUserWechatManager extends BaseManager<PrivateCloudUserWechat, PrivateCloudUserWechatRepository> {
    @Autowired
    @Override
    public void setRepository(PrivateCloudUserWechatRepository repository) {
        // Sets the field inherited from BaseManager, so code in the base class runs against this
        // repository.
        this.repository = repository;
    }
}
