/*
 * Spring-managed BaseManager for ShareModel with no logic of its own; Spring injects
 * ShareModelRepository through the autowired setter, which stores it in the inherited field.
 */
package com.norvalio.main.module.market;

import com.norvalio.main.api.model.market.ShareModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.market.ShareModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareModelManager extends BaseManager<ShareModel, ShareModelRepository> {

    @Autowired
    @Override
    public void setRepository(ShareModelRepository repository) {
        this.repository = repository;
    }
}
