package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.UserDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.UserDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to UserDisPrice and UserDisPriceRepository and adds no operations of its own.
 */
@Service
public class UserDisPriceManager extends BaseManager<UserDisPrice, UserDisPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(UserDisPriceRepository repository) {
        this.repository = repository;
    }
}
