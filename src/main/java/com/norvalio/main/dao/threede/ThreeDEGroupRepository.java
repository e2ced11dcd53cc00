/*
 * Repository for ThreeDEGroup entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.threede;

import com.norvalio.main.api.model.threede.ThreeDEGroup;
import com.norvalio.main.dao.common.BaseRepository;

public interface ThreeDEGroupRepository extends BaseRepository<ThreeDEGroup> {
}
