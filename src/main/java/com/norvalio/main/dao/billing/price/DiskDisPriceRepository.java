package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.DiskDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for DiskDisPrice; declares no queries beyond BaseRepository.
 */
public interface DiskDisPriceRepository extends BaseRepository<DiskDisPrice> {}
