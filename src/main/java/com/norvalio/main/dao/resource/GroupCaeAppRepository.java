package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.GroupCaeApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * group cae app model
 */
public interface GroupCaeAppRepository extends BaseRepository<GroupCaeApp> {

}
