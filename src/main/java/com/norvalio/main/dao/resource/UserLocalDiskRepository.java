package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * user local disk model
 */
public interface UserLocalDiskRepository extends BaseRepository<UserLocalDisk> {

}
