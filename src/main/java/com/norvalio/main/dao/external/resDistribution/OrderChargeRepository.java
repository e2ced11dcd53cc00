/*
 * Gives data access to OrderCharge records; it declares nothing itself, so every operation comes
 * from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderCharge;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderChargeRepository extends BaseRepository<OrderCharge> {}
