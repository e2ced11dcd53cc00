package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 用户绑定
 *
 */
public interface UserBindRepository extends BaseRepository<UserBind> {

	

}
