package com.norvalio.main.dao.online;

import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OnlineServer DAO层
 *
 */
public interface OnlineServerRepository extends BaseRepository<OnlineServer> {

}
