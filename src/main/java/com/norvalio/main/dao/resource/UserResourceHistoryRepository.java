package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *  resource history model
 */
public interface UserResourceHistoryRepository extends BaseRepository<UserResourceHistory> {

}
