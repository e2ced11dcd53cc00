package com.norvalio.main.dao.monitor;

import com.norvalio.main.api.model.monitor.OperationLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OperationLog的DAO层
 *
 */
public interface OperationLogRepository extends BaseRepository<OperationLog> {

}
