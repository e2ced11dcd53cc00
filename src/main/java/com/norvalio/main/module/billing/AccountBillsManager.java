/*
 * Spring service that gives AccountBills entities the generic BaseManager operations; the
 * container calls the overridden setter, which stores the AccountBillsRepository in the inherited
 * repository field.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.AccountBillsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountBillsManager extends BaseManager<AccountBills,AccountBillsRepository> {
    @Autowired
    @Override
    public void setRepository(AccountBillsRepository repository) {
        this.repository = repository;
    }
}
