/*
 * Spring service that gives Business records the generic operations of BaseManager. Its only code
 * of its own injects BusinessRepository into the inherited repository field.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.BusinessRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessManager extends BaseManager<Business,BusinessRepository>{



    @Override
    @Autowired
    public void setRepository(BusinessRepository repository) {
        super.repository = repository;
    }



}
