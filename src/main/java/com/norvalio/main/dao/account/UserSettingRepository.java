package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 用户设置仓库
 */
public interface UserSettingRepository extends BaseRepository<UserSetting>  {


}
