/*
 * Gives data access to OrderUserPhysicsServerModel records; it declares no methods of its own, so
 * every operation it offers comes from BaseRepository unchanged.
 */
package com.norvalio.main.dao.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserPhysicsServerModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserPhysicsServerModelRepository extends BaseRepository<OrderUserPhysicsServerModel> {

}
