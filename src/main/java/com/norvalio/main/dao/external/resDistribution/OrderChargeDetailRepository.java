/*
 * Gives data access to OrderChargeDetail records; it declares nothing itself, so every operation
 * comes from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderChargeDetailRepository extends BaseRepository<OrderChargeDetail> {

}
