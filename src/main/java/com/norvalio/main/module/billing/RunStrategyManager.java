/*
 * Spring service that handles RunStrategy persistence through inherited BaseManager methods,
 * backed by the RunStrategyRepository that Spring injects into setRepository.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.strategy.RunStrategyRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunStrategyManager extends BaseManager<RunStrategy, RunStrategyRepository> {

    @Override
    @Autowired
    public void setRepository(RunStrategyRepository repository) {
        this.repository = repository;
    }
}
