package com.norvalio.main.dao.diskexplore;

import com.norvalio.main.api.model.diskexplore.WebdavLog;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * webdav登录信息(WebdavLog)表数据库访问层
 */
public interface WebdavLogRepository extends BaseRepository<WebdavLog> {

}
