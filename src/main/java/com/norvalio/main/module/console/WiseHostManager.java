/*
 * Spring-managed BaseManager for WiseHost records; its only own code wires in WiseHostRepository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseHostRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WiseHostManager extends BaseManager<WiseHost, WiseHostRepository> {

    /**
     * Only container-created instances get a repository here; an instance built with new never has
     * this setter called by Spring.
     */
    @Override
    @Autowired
    public void setRepository(WiseHostRepository repository) {
        this.repository = repository;
    }
}
