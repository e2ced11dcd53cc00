package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.LinkDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for LinkDisPrice; declares no queries beyond BaseRepository.
 */
public interface LinkDisPriceRepository extends BaseRepository<LinkDisPrice> {}
