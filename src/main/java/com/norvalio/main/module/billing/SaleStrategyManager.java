/*
 * Spring service that handles SaleStrategy persistence through inherited BaseManager methods, with
 * SaleStrategyRepository injected by Spring through the setter.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.strategy.SaleStrategy;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.strategy.SaleStrategyRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaleStrategyManager extends BaseManager<SaleStrategy, SaleStrategyRepository> {

    @Override
    @Autowired
    public void setRepository(SaleStrategyRepository repository) {
        this.repository = repository;
    }
}
