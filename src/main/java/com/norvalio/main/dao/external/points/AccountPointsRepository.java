/*
 * Gives data access to AccountPoints records, with every operation taken from BaseRepository
 * unchanged.
 */
package com.norvalio.main.dao.external.points;

import com.norvalio.main.api.model.external.points.AccountPoints;
import com.norvalio.main.dao.common.BaseRepository;

public interface AccountPointsRepository extends BaseRepository<AccountPoints> {

}
