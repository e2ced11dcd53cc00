package com.norvalio.main.dao.online;

import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OnlineUser的DAO层
 *
 */
public interface OnlineUserRepository extends BaseRepository<OnlineUser> {

}
