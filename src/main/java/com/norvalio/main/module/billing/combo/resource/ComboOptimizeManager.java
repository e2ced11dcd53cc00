/*
 * Spring service that handles ComboOptimize persistence through BaseManager, backed by the
 * ComboOptimizeRepository bean that Spring supplies to setRepository.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboOptimizeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboOptimizeManager extends BaseManager<ComboOptimize, ComboOptimizeRepository> {

    @Override
    @Autowired
    public void setRepository(ComboOptimizeRepository repository) {
        this.repository = repository;
    }
}
