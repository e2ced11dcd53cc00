/*
 * Exposes WiseCluster entities as a Spring service whose behaviour comes entirely from BaseManager
 * once its WiseClusterRepository is injected.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseClusterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WiseClusterManager extends BaseManager<WiseCluster, WiseClusterRepository>{

    @Override
    @Autowired
    public void setRepository(WiseClusterRepository repository) {
        this.repository = repository;
    }
}
