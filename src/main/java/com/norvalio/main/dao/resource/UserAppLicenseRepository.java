/*
 * Repository for UserAppLicense entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserAppLicenseRepository extends BaseRepository<UserAppLicense> {
}
