package com.norvalio.main.dao.diskexplore;

import com.norvalio.main.api.model.diskexplore.DataClassified;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * 网盘数据分类(DataClassified)表数据库访问层
 *
 */
public interface DataClassifiedRepository extends BaseRepository<DataClassified> {



}
