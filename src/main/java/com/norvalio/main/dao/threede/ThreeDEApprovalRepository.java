/*
 * Repository for ThreeDEApproval entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.threede;

import com.norvalio.main.api.model.threede.ThreeDEApproval;
import com.norvalio.main.dao.common.BaseRepository;

public interface ThreeDEApprovalRepository extends BaseRepository<ThreeDEApproval> {
}
