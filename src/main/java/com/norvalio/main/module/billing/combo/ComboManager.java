/*
 * Spring service for Combo entities that adds nothing to BaseManager beyond receiving
 * ComboRepository through the autowired setter.
 */
package com.norvalio.main.module.billing.combo;

import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.ComboRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboManager extends BaseManager<Combo, ComboRepository> {
    @Override
    @Autowired
    public void setRepository(ComboRepository repository) {
        this.repository = repository;
    }
}
