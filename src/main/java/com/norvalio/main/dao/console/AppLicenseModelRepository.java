/*
 * Spring Data repository for AppLicenseModel entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface AppLicenseModelRepository extends BaseRepository<AppLicenseModel> {
}
