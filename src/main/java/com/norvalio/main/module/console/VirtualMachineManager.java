/*
 * Spring service for VirtualMachine entities that keeps all BaseManager behaviour and only wires
 * in the VirtualMachine repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.VirtualMachineRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualMachineManager extends BaseManager<VirtualMachine, VirtualMachineRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(VirtualMachineRepository virtualMachineRepository) {
        this.repository = virtualMachineRepository ;
    }

}
