/*
 * Spring Data repository for Region entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.dao.common.BaseRepository;

public interface RegionRepository extends BaseRepository<Region> {
}
