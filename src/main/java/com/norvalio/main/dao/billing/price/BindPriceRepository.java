package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.BindPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for BindPrice; declares no queries beyond BaseRepository.
 */
public interface BindPriceRepository extends BaseRepository<BindPrice> {}
