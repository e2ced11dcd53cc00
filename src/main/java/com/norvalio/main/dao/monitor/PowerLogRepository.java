package com.norvalio.main.dao.monitor;

import com.norvalio.main.api.model.monitor.PowerLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * PowerLog的DAO层
 *
 */
public interface PowerLogRepository extends BaseRepository<PowerLog> {

}
