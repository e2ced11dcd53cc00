/*
 * Gives data access to PointsCharge records, with every operation taken from BaseRepository
 * unchanged.
 */
package com.norvalio.main.dao.external.points;

import com.norvalio.main.api.model.external.points.PointsCharge;
import com.norvalio.main.dao.common.BaseRepository;

public interface PointsChargeRepository extends BaseRepository<PointsCharge> {

}
