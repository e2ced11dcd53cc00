/*
 * Gives data access to OrderUserDisk records; it declares no methods of its own, so every
 * operation comes from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserDisk;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserDiskRepository extends BaseRepository<OrderUserDisk> {

}
