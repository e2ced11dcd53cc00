/*
 * Spring service that manages ComboLink records through BaseManager, with the ComboLinkRepository
 * bean passed in by Spring through setRepository.
 */
package com.norvalio.main.module.billing.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.combo.ComboLinkRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComboLinkManager extends BaseManager<ComboLink, ComboLinkRepository> {
    @Override
    @Autowired
    public void setRepository(ComboLinkRepository repository) {
        this.repository = repository;
    }
}
