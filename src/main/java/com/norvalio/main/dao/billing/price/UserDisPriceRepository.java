package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.UserDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for UserDisPrice; declares no queries beyond BaseRepository.
 */
public interface UserDisPriceRepository extends BaseRepository<UserDisPrice> {}
