package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * user cae app model
 */
public interface UserCaeAppRepository extends BaseRepository<UserCaeApp> {

}
