package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.OptimizeDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for OptimizeDisPrice; declares no queries beyond BaseRepository.
 */
public interface OptimizeDisPriceRepository extends BaseRepository<OptimizeDisPrice> {}
