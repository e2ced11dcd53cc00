/*
 * Repository for UserOptimize entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserOptimize;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserOptimizeRepository extends BaseRepository<UserOptimize> {
}
