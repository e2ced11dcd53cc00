package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.UserPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to UserPrice and UserPriceRepository and adds no operations of its own.
 */
@Service
public class UserPriceManager extends BaseManager<UserPrice, UserPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(UserPriceRepository repository) {
        this.repository = repository;
    }
}
