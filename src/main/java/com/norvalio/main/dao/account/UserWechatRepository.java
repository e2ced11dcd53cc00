/*
 * Declares the data-access interface for UserWechat records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.UserWechat;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserWechatRepository  extends BaseRepository<UserWechat> {
}
