package com.norvalio.main.dao.monitor;

import com.norvalio.main.api.model.monitor.RdAppLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * RdAppLog的DAO层
 *
 */
public interface RdAppLogRepository extends BaseRepository<RdAppLog> {

}
