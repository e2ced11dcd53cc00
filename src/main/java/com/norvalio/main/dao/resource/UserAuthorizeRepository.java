package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserAuthorize;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * user authorize rep
 */
public interface UserAuthorizeRepository extends BaseRepository<UserAuthorize> {

}
