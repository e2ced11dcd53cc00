/*
 * Spring Data repository for LinkPackage entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.dao.common.BaseRepository;

public interface LinkPackageRepository extends BaseRepository<LinkPackage> {
}
