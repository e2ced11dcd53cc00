/*
 * Spring Data repository for OptimizePackage entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.dao.common.BaseRepository;

public interface OptimizePackageRepository extends BaseRepository<OptimizePackage> {
}
