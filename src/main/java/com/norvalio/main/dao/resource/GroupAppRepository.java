package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * group app model
 */
public interface GroupAppRepository extends BaseRepository<GroupApp> {

}
