/*
 * Declares the data-access interface for UserBus records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.UserBus;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserBusRepository  extends BaseRepository<UserBus> {
}
