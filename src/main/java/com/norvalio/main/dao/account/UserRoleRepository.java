/*
 * Declares the data-access interface for UserRole link records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.UserRole;
import com.norvalio.main.dao.common.BaseRepository;

public interface UserRoleRepository extends BaseRepository<UserRole> {
}
