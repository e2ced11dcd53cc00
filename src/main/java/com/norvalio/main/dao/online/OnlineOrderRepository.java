package com.norvalio.main.dao.online;

import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OnlineOrder的DAO层
 *
 */
public interface OnlineOrderRepository extends BaseRepository<OnlineOrder> {
}
