/*
 * Spring Data repository for LocalDiskPackage entities, inheriting every query from
 * BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.dao.common.BaseRepository;

public interface LocalDiskPackageRepository extends BaseRepository<LocalDiskPackage> {
}
