package com.norvalio.main.dao.billing.strategy;

import com.norvalio.main.api.model.billing.strategy.SaleStrategy;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *
 * @See SaleStrategy
 */
public interface SaleStrategyRepository extends BaseRepository<SaleStrategy> {
}
