/*
 * Spring Data repository for UserPackage entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserPackageRepository extends BaseRepository<UserPackage> {
}
