/*
 * Declares the data-access interface for AccountLog records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.billing;

import com.norvalio.main.api.model.billing.AccountLog;
import com.norvalio.main.dao.common.BaseRepository;

public interface AccountLogRepository  extends BaseRepository<AccountLog> {
}
