package com.norvalio.main.dao.online;

import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OnlineServerModel DAO层
 *
 */
public interface OnlineServerModelRepository extends BaseRepository<OnlineServerModel> {

}
