package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.DiskPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for DiskPrice; declares no queries beyond BaseRepository.
 */
public interface DiskPriceRepository extends BaseRepository<DiskPrice> {}
