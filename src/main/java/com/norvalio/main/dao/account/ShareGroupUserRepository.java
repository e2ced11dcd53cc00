package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.ShareGroupUser;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 帐户分组仓库
 */
public interface ShareGroupUserRepository extends BaseRepository<ShareGroupUser>  {


}
