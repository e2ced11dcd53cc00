/*
 * Spring service that manages ComboBind records through inherited BaseManager methods, with
 * ComboBindRepository supplied by Spring to the setter.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboBindRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboBindManager extends BaseManager<ComboBind, ComboBindRepository> {
    @Override
    @Autowired
    public void setRepository(ComboBindRepository repository) {
        this.repository = repository;
    }
}
