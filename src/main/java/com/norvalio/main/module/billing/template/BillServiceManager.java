/*
 * Spring service that gives BillService entities the BaseManager operations; its only own code
 * hands the BillService repository to the base class.
 */
package com.norvalio.main.module.billing.template;

import com.norvalio.main.api.model.billing.template.BillService;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.template.BillServiceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillServiceManager extends BaseManager<BillService, BillServiceRepository> {

    /**
     * Spring calls this setter while wiring the bean, passing the repository bean to store in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(BillServiceRepository billServiceRepository) {
        this.repository = billServiceRepository;
    }

}
