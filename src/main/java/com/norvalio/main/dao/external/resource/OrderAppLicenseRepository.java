package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderAppLicense;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderAppLicense的DAO层
 *
 */
public interface OrderAppLicenseRepository extends BaseRepository<OrderAppLicense>{

}
