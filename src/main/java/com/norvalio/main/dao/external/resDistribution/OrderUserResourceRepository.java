/*
 * Gives data access to OrderUserResource records; it declares nothing itself, so every operation
 * comes from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderUserResource;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserResourceRepository extends BaseRepository<OrderUserResource> {

}
