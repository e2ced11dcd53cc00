/*
 * Spring service binding the generic BaseManager to VirtualMachineModelDisPrice: the container
 * injects the typed repository through the overridden setter, and the inherited code then runs
 * against that stored repository.
 */
package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.VirtualMachineModelDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.VirtualMachineModelDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to VirtualMachineModelDisPrice and VirtualMachineModelDisPriceRepository and adds no operations of its own.
 */
@Service
public class VirtualMachineModelDisPriceManager extends BaseManager<VirtualMachineModelDisPrice, VirtualMachineModelDisPriceRepository> {
    @Autowired
    @Override
    public void setRepository(VirtualMachineModelDisPriceRepository repository) {
        // Stores into the field inherited from BaseManager, so methods defined in the base class
        // work against this repository.
        this.repository = repository;
    }
}
