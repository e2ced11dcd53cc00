package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * norvalio rep
 */
public interface UserNorvaLioRepository extends BaseRepository<UserNorvaLio> {

}
