package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.LocalDiskDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for LocalDiskDisPrice; declares no queries beyond BaseRepository.
 */
public interface LocalDiskDisPriceRepository extends BaseRepository<LocalDiskDisPrice> {}
