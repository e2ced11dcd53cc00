package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * physics server  model
 */
public interface UserPhysicsServerRepository extends BaseRepository<UserPhysicsServer> {

}
