/*
 * Spring service that exposes BaseManager operations for ComboCharge entities, with
 * ComboChargeRepository injected into the overridden setter.
 */
package com.norvalio.main.module.billing.combo;

import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboChargeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboChargeManager extends BaseManager<ComboCharge, ComboChargeRepository> {

    @Override
    @Autowired
    public void setRepository(ComboChargeRepository repository) {
        this.repository = repository;
    }
}
