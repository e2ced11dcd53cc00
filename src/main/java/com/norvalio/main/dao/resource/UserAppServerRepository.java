package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * user app server model
 */
public interface UserAppServerRepository extends BaseRepository<UserAppServer> {

}
