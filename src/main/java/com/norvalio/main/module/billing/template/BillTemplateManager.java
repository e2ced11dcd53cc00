/*
 * Spring service that gives BillTemplate entities the BaseManager operations; its only own code
 * hands the BillTemplate repository to the base class.
 */
package com.norvalio.main.module.billing.template;

import com.norvalio.main.api.model.billing.template.BillTemplate;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.template.BillTemplateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillTemplateManager extends BaseManager<BillTemplate, BillTemplateRepository> {

    /**
     * Spring calls this setter while wiring the bean, passing the repository bean to store in the
     * inherited field.
     */
    @Autowired
    @Override
    public void setRepository(BillTemplateRepository billTemplateRepository) {
        this.repository = billTemplateRepository;
    }

}
