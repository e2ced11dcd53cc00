package com.norvalio.main.dao.monitor;

import com.norvalio.main.api.model.monitor.DesktopLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * DesktopLog的DAO层
 *
 */
public interface DesktopLogRepository extends BaseRepository<DesktopLog> {

}
