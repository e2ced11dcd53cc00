/*
 * Spring service that gives ServiceItem entities the BaseManager operations; its only own code
 * hands the ServiceItem repository to the base class.
 */
package com.norvalio.main.module.billing.template;

import com.norvalio.main.api.model.billing.template.ServiceItem;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.template.ServiceItemRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceItemManager extends BaseManager<ServiceItem, ServiceItemRepository> {

    /**
     * Spring calls this setter while wiring the bean, passing the repository bean to store in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(ServiceItemRepository serviceItemRepository) {
        this.repository = serviceItemRepository;
    }
}
