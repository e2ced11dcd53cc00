/*
 * Service for VirtualMachineAutoPoolModel entities whose operations all come from BaseManager,
 * with the matching repository injected by Spring.
 */
package com.norvalio.main.module.console.pool;

import com.norvalio.main.api.model.console.pool.VirtualMachineAutoPoolModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.pool.VirtualMachineAutoPoolModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualMachineAutoPoolModelManager extends BaseManager<VirtualMachineAutoPoolModel, VirtualMachineAutoPoolModelRepository> {

    @Override
    @Autowired
    public void setRepository(VirtualMachineAutoPoolModelRepository repository) {
        this.repository = repository;
    }
}
