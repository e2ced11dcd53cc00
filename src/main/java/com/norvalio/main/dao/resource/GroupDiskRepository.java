package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * group disk model
 */
public interface GroupDiskRepository extends BaseRepository<GroupDisk> {

}
