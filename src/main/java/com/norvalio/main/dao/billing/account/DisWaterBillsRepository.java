package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 反充扣次记录仓库
 */
public interface DisWaterBillsRepository extends BaseRepository<DisWaterBills> {
}
