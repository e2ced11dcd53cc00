package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderAppServerModel;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * OrderAppServerModel的DAO层
 *
 */
public interface OrderAppServerModelRepository extends BaseRepository<OrderAppServerModel> {

}
