/*
 * Spring service binding the generic BaseManager to VirtualMachineModelPrice: the container passes
 * the typed repository to the overridden setter, and the inherited code then works through it.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.VirtualMachineModelPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.VirtualMachineModelPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to VirtualMachineModelPrice and VirtualMachineModelPriceRepository and adds no operations of its own.
 */
@Service
public class VirtualMachineModelPriceManager extends BaseManager<VirtualMachineModelPrice, VirtualMachineModelPriceRepository> {
    @Autowired
    @Override
    public void setRepository(VirtualMachineModelPriceRepository repository) {
        // Writes the field inherited from BaseManager rather than a new one, so the base class
        // code uses this repository.
        this.repository = repository;
    }
}
