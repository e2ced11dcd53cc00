/*
 * Declares the data-access interface for AccountBills records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.billing;

import com.norvalio.main.api.model.billing.AccountBills;
import com.norvalio.main.dao.common.BaseRepository;

public interface AccountBillsRepository  extends BaseRepository<AccountBills> {
}
