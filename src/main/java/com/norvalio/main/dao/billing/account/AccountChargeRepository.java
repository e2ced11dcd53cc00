/*
 * Declares the data-access interface for AccountCharge records, adding nothing beyond
 * BaseRepository.
 */
package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.AccountCharge;
import com.norvalio.main.dao.common.BaseRepository;

public interface AccountChargeRepository extends BaseRepository<AccountCharge> {
}
