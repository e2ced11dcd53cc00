/*
 * Gives data access to OrderUserLink records; it declares no methods of its own, so every
 * operation comes from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserLinkRepository extends BaseRepository<OrderUserLink> {

}
