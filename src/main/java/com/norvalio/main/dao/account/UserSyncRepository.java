/*
 * Declares the data-access interface for UserSync records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.UserSync;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserSyncRepository extends BaseRepository<UserSync> {
}
