/*
 * Service for ExternalOrder entities that adds two repository queries, one by a single order type
 * and one for recycled orders across several types, both narrowed by a start and end time and a
 * list of sales values.
 */
package com.norvalio.main.module.external;

import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.ExternalOrderRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalOrderManager extends BaseManager<ExternalOrder, ExternalOrderRepository> {

    /**
     * Spring injects the repository here at bean creation; both query methods below read this
     * field.
     */
    @Override
    @Autowired
    public void setRepository(ExternalOrderRepository repository) {
        this.repository = repository;
    }

    /**
     * Forwards the arguments to the repository, which returns an Optional; an empty result becomes
     * null rather than an empty list, so callers must check for null.
     */
    public List getExternalOrdersByType(String type, String startTime, String endTime, List<String> sales) {
        return repository.getExternalOrdersByType(type, startTime, endTime, sales).orElse(null);
    }

    /**
     * Passes all five arguments unchanged to the repository and applies the same Optional-to-null
     * unwrapping as the query above.
     */
    public List getRecycledExternalOrders(List<String> types, String startTime, String endTime, List<String> sales,
                                      String issueType) {
        return repository.getRecycledExternalOrders(types, startTime, endTime, sales, issueType)
            .orElse(null);
    }
}
