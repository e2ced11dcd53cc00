package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.LocalDiskPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for LocalDiskPrice; declares no queries beyond BaseRepository.
 */
public interface LocalDiskPriceRepository extends BaseRepository<LocalDiskPrice> {}
