/*
 * Repository for UserVm entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserVm;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserVmRepository extends BaseRepository<UserVm> {
}
