package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.Account;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 账户仓库
 *
 */
public interface AccountRepository extends BaseRepository<Account> {
}
