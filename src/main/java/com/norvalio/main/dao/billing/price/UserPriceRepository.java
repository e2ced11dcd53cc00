package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.UserPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for UserPrice; declares no queries beyond BaseRepository.
 */
public interface UserPriceRepository extends BaseRepository<UserPrice> {}
