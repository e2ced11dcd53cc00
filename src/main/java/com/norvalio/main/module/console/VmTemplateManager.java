/*
 * Spring service bean that manages VmTemplate entities through the inherited BaseManager
 * operations, bound to VmTemplateRepository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.VmTemplateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmTemplateManager extends BaseManager<VmTemplate, VmTemplateRepository> {

    /**
     * Spring invokes this setter during bean creation, storing the concrete repository in the
     * inherited field.
     */
    @Override
    @Autowired
    public void setRepository(VmTemplateRepository repository) {
        this.repository = repository;
    }
}
