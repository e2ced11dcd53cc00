package com.norvalio.main.dao.monitor;

import com.norvalio.main.api.model.monitor.LoginLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * LoginLog的DAO层
 *
 */
public interface LoginLogRepository extends BaseRepository<LoginLog> {

}
