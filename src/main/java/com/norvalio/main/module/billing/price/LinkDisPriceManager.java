package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.LinkDisPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.LinkDisPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to LinkDisPrice and LinkDisPriceRepository and adds no operations of its own.
 */
@Service
public class LinkDisPriceManager extends BaseManager<LinkDisPrice, LinkDisPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(LinkDisPriceRepository repository) {
        this.repository = repository;
    }
}
