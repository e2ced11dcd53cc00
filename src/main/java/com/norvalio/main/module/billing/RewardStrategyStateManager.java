/*
 * Spring service that exposes BaseManager operations for RewardStrategyState entities, with
 * RewardStrategyStateRepository supplied to the overridden setter by Spring.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.strategy.RewardStrategyState;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.strategy.RewardStrategyStateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RewardStrategyStateManager extends BaseManager<RewardStrategyState, RewardStrategyStateRepository> {

    @Override
    @Autowired
    public void setRepository(RewardStrategyStateRepository repository) {
        this.repository = repository;
    }
}
