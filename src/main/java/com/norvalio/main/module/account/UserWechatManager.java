/*
 * Spring service that gives UserWechat entities the generic BaseManager operations; the container
 * calls the overridden setter, which stores the UserWechatRepository in the inherited repository
 * field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.UserWechat;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.UserWechatRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserWechatManager extends BaseManager<UserWechat,UserWechatRepository> {
    @Autowired
    @Override
    public void setRepository(UserWechatRepository repository) {
        this.repository = repository;
    }
}
