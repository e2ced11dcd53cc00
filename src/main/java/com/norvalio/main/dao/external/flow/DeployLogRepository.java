/*
 * Gives data access to DeployLog records, with every operation taken from BaseRepository
 * unchanged.
 */
package com.norvalio.main.dao.external.flow;

import com.norvalio.main.api.model.external.flow.DeployLog;
import com.norvalio.main.dao.common.BaseRepository;

public interface DeployLogRepository extends BaseRepository<DeployLog> {

}
