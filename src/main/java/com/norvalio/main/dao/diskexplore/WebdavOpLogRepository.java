package com.norvalio.main.dao.diskexplore;

import com.norvalio.main.api.model.diskexplore.WebdavOpLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * webdav网盘操作记录(WebdavOpLog)表数据库访问层
 */
public interface WebdavOpLogRepository extends BaseRepository<WebdavOpLog> {

}
