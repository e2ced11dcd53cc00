/*
 * Gives UserResourceOrderHistory records the generic BaseManager behaviour; the only code here
 * wires the concrete repository into the field the base class uses.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.resource.UserResourceOrderHistoryRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserResourceOrderHistoryManager extends BaseManager<UserResourceOrderHistory,UserResourceOrderHistoryRepository> {
    /**
     * Spring invokes this setter when the bean is created.
     */
    @Override
    @Autowired
    public void setRepository(UserResourceOrderHistoryRepository repository) {
        super.repository = repository;
    }
}
