package com.norvalio.main.dao.operation;

import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Profile的DAO层
 *
 */
public interface ProfileRepository extends BaseRepository<Profile> {

}
