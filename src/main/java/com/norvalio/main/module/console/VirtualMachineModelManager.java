/*
 * Spring service that gives VirtualMachineModel entities the BaseManager operations; its only own
 * code hands the matching repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.VirtualMachineModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.VirtualMachineModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualMachineModelManager extends BaseManager<VirtualMachineModel, VirtualMachineModelRepository> {

    /**
     * Spring calls this setter at wiring time, storing the injected repository bean in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(VirtualMachineModelRepository virtualMachineModelRepository) {
        this.repository = virtualMachineModelRepository ;
    }

}
