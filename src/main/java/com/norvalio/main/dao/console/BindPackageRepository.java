/*
 * Spring Data repository for BindPackage entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.dao.common.BaseRepository;

public interface BindPackageRepository extends BaseRepository<BindPackage> {
}
