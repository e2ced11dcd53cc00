package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.OrgCaeApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * org cae app model
 */
public interface OrgCaeAppRepository extends BaseRepository<OrgCaeApp> {

}
