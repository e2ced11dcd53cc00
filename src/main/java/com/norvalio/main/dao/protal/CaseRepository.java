/*
 * Repository for Case entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.protal;

import com.norvalio.main.api.model.protal.Case;
import com.norvalio.main.dao.common.BaseRepository;

public interface CaseRepository extends BaseRepository<Case> {
}
