package com.norvalio.main.dao.external.resource;

import com.norvalio.main.api.model.external.resource.OrderPhysicsServerModel;
import com.norvalio.main.dao.common.BaseRepository;

/**
 *
 * OrderPhysicsServerModel的DAO层
 *
 */
public interface OrderPhysicsServerModelRepository extends BaseRepository<OrderPhysicsServerModel> {

}
