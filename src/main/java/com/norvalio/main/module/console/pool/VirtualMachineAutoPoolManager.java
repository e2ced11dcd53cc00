/*
 * Spring-managed BaseManager for VirtualMachineAutoPool entities, adding nothing beyond injection
 * of VirtualMachineAutoPoolRepository.
 */
package com.norvalio.main.module.console.pool;

import com.norvalio.main.api.model.console.pool.VirtualMachineAutoPool;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.pool.VirtualMachineAutoPoolRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualMachineAutoPoolManager extends BaseManager<VirtualMachineAutoPool, VirtualMachineAutoPoolRepository> {
    /**
     * The container calls this setter once the bean is built, storing the concrete repository in
     * the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(VirtualMachineAutoPoolRepository repository) {
        this.repository = repository;
    }
}
