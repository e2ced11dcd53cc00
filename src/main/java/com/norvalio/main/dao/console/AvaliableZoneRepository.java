/*
 * Spring Data repository for AvaliableZone entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.AvaliableZone;
import com.norvalio.main.dao.common.BaseRepository;

public interface AvaliableZoneRepository extends BaseRepository<AvaliableZone> {
}
