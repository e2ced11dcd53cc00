package com.norvalio.main.dao.billing.price;

import com.norvalio.main.api.model.billing.price.AppLicensePrice;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for AppLicensePrice; declares no queries beyond BaseRepository.
 */
public interface AppLicensePriceRepository extends BaseRepository<AppLicensePrice> {}
