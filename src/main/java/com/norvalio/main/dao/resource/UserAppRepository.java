/*
 * Repository for UserApp entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserAppRepository extends BaseRepository<UserApp> {
}
