/*
 * Declares the data-access interface for GroupBus records, adding nothing to what BaseRepository
 * provides.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.GroupBus;
import com.norvalio.main.dao.common.BaseRepository;

public interface GroupBusRepository  extends BaseRepository<GroupBus> {
}
