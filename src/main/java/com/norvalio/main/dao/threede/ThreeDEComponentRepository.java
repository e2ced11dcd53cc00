/*
 * Repository for ThreeDEComponent entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.threede;

import com.norvalio.main.api.model.threede.ThreeDEComponent;
import com.norvalio.main.dao.common.BaseRepository;

public interface ThreeDEComponentRepository extends BaseRepository<ThreeDEComponent> {
}
