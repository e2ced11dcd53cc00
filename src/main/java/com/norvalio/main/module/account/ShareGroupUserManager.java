/*
 * Spring service that gives ShareGroupUser link records BaseManager's generic operations. Its only
 * code of its own injects ShareGroupUserRepository into the inherited repository field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.ShareGroupUser;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.ShareGroupUserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareGroupUserManager extends BaseManager<ShareGroupUser,ShareGroupUserRepository> {



    @Override
    @Autowired
    public void setRepository(ShareGroupUserRepository repository) {
        super.repository = repository;
    }



}
