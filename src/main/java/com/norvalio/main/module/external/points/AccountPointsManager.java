/*
 * Spring service for AccountPoints entities built on BaseManager; PointsChargeManager uses it to
 * find and save balances.
 */
package com.norvalio.main.module.external.points;

import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.points.AccountPointsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountPointsManager extends BaseManager<AccountPoints,AccountPointsRepository> {
    /**
     * Spring injects the AccountPointsRepository here when it creates the bean, and the setter
     * assigns it to the repository field inherited from BaseManager.
     */
    @Autowired
    @Override
    public void setRepository(AccountPointsRepository repository){
        this.repository = repository;
    }
}
