package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.AppServerModelPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for AppServerModelPrice; declares no queries beyond BaseRepository.
 */
public interface AppServerModelPriceRepository extends BaseRepository<AppServerModelPrice> {}
