/*
 * Declares the data-access interface for RolePerm link records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.RolePerm;
import com.norvalio.main.dao.common.BaseRepository;

public interface RolePermRepository extends BaseRepository<RolePerm> {
}
