package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.RdAppDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for RdAppDisPrice; declares no queries beyond BaseRepository.
 */
public interface RdAppDisPriceRepository extends BaseRepository<RdAppDisPrice> {}
