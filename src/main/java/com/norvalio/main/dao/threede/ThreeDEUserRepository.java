/*
 * Repository for ThreeDEUser entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.threede;

import com.norvalio.main.api.model.threede.ThreeDEUser;
import com.norvalio.main.dao.common.BaseRepository;

public interface ThreeDEUserRepository extends BaseRepository<ThreeDEUser> {
}
