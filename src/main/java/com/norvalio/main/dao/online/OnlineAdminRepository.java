package com.norvalio.main.dao.online;

import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OnlineAdmin的DAO层
 *
 */
public interface OnlineAdminRepository extends BaseRepository<OnlineAdmin> {

}
