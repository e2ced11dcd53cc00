/*
 * Spring service that exposes inherited BaseManager operations for ComboLocalDisk entities,
 * relying on the ComboLocalDiskRepository that Spring injects into the overridden setter.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboLocalDiskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboLocalDiskManager extends BaseManager<ComboLocalDisk, ComboLocalDiskRepository> {
    @Override
    @Autowired
    public void setRepository(ComboLocalDiskRepository repository) {
        this.repository = repository;
    }
}
