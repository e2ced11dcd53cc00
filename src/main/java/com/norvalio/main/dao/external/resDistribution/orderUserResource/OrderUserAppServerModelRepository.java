/*
 * Gives data access to OrderUserAppServerModel records; it declares no methods of its own, so
 * every operation comes from BaseRepository unchanged.
 */
package com.norvalio.main.dao.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserAppServerModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserAppServerModelRepository extends BaseRepository<OrderUserAppServerModel> {
}
