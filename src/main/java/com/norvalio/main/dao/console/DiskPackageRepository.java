/*
 * Spring Data repository for DiskPackage entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.dao.common.BaseRepository;

public interface DiskPackageRepository extends BaseRepository<DiskPackage> {
}
