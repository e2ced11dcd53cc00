package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderBind的DAO层
 *
 */
public interface OrderBindRepository extends BaseRepository<OrderBind>{

}
