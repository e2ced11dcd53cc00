package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.RdAppPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for RdAppPrice; declares no queries beyond BaseRepository.
 */
public interface RdAppPriceRepository extends BaseRepository<RdAppPrice> {}
