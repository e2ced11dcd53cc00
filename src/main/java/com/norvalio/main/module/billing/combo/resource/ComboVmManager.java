/*
 * Spring service that gives ComboVm entities the inherited BaseManager operations, backed by the
 * ComboVmRepository that Spring passes to setRepository.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboVmRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboVmManager extends BaseManager<ComboVm, ComboVmRepository> {
    @Override
    @Autowired
    public void setRepository(ComboVmRepository repository) {
        this.repository = repository;
    }
}
