/*
 * Service for VirtualMachineAutoPoolHost entities; it inherits all behaviour from BaseManager and
 * only contributes the typed repository wiring.
 */
package com.norvalio.main.module.console.pool;

import com.norvalio.main.api.model.console.pool.VirtualMachineAutoPoolHost;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.pool.VirtualMachineAutoPoolHostRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualMachineAutoPoolHostManager extends BaseManager<VirtualMachineAutoPoolHost, VirtualMachineAutoPoolHostRepository> {

    /**
     * Spring supplies the VirtualMachineAutoPoolHostRepository bean here during creation; outside
     * the container this class never sets the repository.
     */
    @Override
    @Autowired
    public void setRepository(VirtualMachineAutoPoolHostRepository repository) {
        this.repository = repository;
    }
}
