package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.OptimizePrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for OptimizePrice; declares no queries beyond BaseRepository.
 */
public interface OptimizePriceRepository extends BaseRepository<OptimizePrice> {}
