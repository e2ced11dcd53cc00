package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Paracloud rep
 */
public interface UserParaCloudRepository extends BaseRepository<UserParaCloud> {

}
