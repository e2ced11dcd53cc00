package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.AppLicenseDisPrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for AppLicenseDisPrice; declares no queries beyond BaseRepository.
 */
public interface AppLicenseDisPriceRepository extends BaseRepository<AppLicenseDisPrice> {}
