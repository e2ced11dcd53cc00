/*
 * Repository for UserDisk entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserDiskRepository extends BaseRepository<UserDisk> {

}
