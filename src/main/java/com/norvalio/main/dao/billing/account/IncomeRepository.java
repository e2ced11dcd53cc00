package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.Income;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 分成账单仓库
 */
public interface IncomeRepository extends BaseRepository<Income> {
}
