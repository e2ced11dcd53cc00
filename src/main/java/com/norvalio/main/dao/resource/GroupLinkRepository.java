package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * group link model
 */
public interface GroupLinkRepository extends BaseRepository<GroupLink> {

}
