package com.norvalio.main.dao.online;

import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OnlineVm的DAO层
 *
 */
public interface OnlineVmRepository extends BaseRepository<OnlineVm> {

}
