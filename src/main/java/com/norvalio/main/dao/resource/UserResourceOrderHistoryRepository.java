/*
 * Repository for UserResourceOrderHistory entities, adding nothing beyond what BaseRepository
 * declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.UserResourceOrderHistory;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserResourceOrderHistoryRepository extends BaseRepository<UserResourceOrderHistory> {
}
