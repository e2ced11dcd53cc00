package com.norvalio.main.dao.billing.strategy;

import com.norvalio.main.api.model.billing.strategy.RunStrategy;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *
 * @See RunStrategy
 */
public interface RunStrategyRepository extends BaseRepository<RunStrategy> {
}
