/*
 * Spring service that gives ComboDisk entities the inherited BaseManager operations once Spring
 * injects ComboDiskRepository into the setter.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboDiskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboDiskManager extends BaseManager<ComboDisk, ComboDiskRepository> {
    @Override
    @Autowired
    public void setRepository(ComboDiskRepository repository) {
        this.repository = repository;
    }
}
