package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.CaeAppDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for CaeAppDisPrice; declares no queries beyond BaseRepository.
 */
public interface CaeAppDisPriceRepository extends BaseRepository<CaeAppDisPrice> {}
