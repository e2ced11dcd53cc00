package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.BindDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for BindDisPrice; declares no queries beyond BaseRepository.
 */
public interface BindDisPriceRepository extends BaseRepository<BindDisPrice> {}
