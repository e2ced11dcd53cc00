package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.LinkPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for LinkPrice; declares no queries beyond BaseRepository.
 */
public interface LinkPriceRepository extends BaseRepository<LinkPrice> {}
