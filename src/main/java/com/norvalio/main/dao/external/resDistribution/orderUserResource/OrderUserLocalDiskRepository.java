/*
 * Gives data access to OrderUserLocalDisk records; it declares no methods of its own, so every
 * operation comes from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLocalDisk;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserLocalDiskRepository extends BaseRepository<OrderUserLocalDisk> {
}
