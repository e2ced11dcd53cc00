/*
 * Gives data access to OrderUser records; it declares nothing itself, so every operation comes
 * from BaseRepository.
 */
package com.norvalio.main.dao.external.resDistribution;

import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrderUserRepository extends BaseRepository<OrderUser> {

}
