package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.AppServerModelDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for AppServerModelDisPrice; declares no queries beyond BaseRepository.
 */
public interface AppServerModelDisPriceRepository extends BaseRepository<AppServerModelDisPrice> {}
