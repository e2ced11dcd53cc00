package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.CaeAppPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for CaeAppPrice; declares no queries beyond BaseRepository.
 */
public interface CaeAppPriceRepository extends BaseRepository<CaeAppPrice> {}
