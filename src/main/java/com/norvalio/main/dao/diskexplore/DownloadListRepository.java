package com.norvalio.main.dao.diskexplore;

import com.norvalio.main.api.model.diskexplore.DownloadList;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 文件下载操作表(DownloadList)表数据库访问层
 *
 */
public interface DownloadListRepository extends BaseRepository<DownloadList> {

}
