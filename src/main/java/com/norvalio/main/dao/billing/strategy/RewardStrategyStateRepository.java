package com.norvalio.main.dao.billing.strategy;

import com.norvalio.main.api.model.billing.strategy.RewardStrategyState;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *
 * @See RewardStrategyState
 */
public interface RewardStrategyStateRepository extends BaseRepository<RewardStrategyState> {
}
