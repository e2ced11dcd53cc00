/*
 * Loads mail accounts through the repository and finds the one a user is set to use for external
 * order mail.
 */
package com.norvalio.main.module.service;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.service.MailAccountRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailAccountManager extends BaseManager<MailAccount, MailAccountRepository> {

    @Override
    @Autowired
    public void setRepository(MailAccountRepository repository) {
        this.repository = repository;
    }

    /**
     * Looks up by the user's id and group id together; an empty repository result comes back as
     * null rather than as an Optional.
     */
    public String getExternalOrderMailPrefer(User user) {
        return repository.findExternalOrderMailPrefer(user.getId(), user.getGroupId()).orElse(null);
    }
}
