/*
 * Repository for GroupOptimize entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.dao.common.BaseRepository;

public interface GroupOptimizeRepository extends BaseRepository<GroupOptimize> {
}
