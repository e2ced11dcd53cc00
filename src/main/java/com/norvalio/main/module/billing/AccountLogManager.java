package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.AccountLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.AccountLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountLogManager extends BaseManager<AccountLog,AccountLogRepository> {
    /**
     * Spring injects the repository here, filling the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(AccountLogRepository repository) {
        this.repository = repository;
    }

}
