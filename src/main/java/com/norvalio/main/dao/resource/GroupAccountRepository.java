/*
 * Repository for GroupAccount entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.dao.common.BaseRepository;

public interface GroupAccountRepository extends BaseRepository<GroupAccount> {
}
