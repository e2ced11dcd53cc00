package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderOptimize;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderOptimize的DAO层
 *
 */
public interface OrderOptimizeRepository extends BaseRepository<OrderOptimize>{

}
