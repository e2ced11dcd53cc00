package com.norvalio.main.module.billing.price;

import com.norvalio.main.api.model.billing.price.LinkPrice;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.price.LinkPriceRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to LinkPrice and LinkPriceRepository and adds no operations of its own.
 */
@Service
public class LinkPriceManager extends BaseManager<LinkPrice, LinkPriceRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(LinkPriceRepository repository) {
        this.repository = repository;
    }
}
