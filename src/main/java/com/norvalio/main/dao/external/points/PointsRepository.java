/*
 * Gives data access to Points records, with every operation taken from BaseRepository.
 */
package com.norvalio.main.dao.external.points;

import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.dao.common.BaseRepository;

public interface PointsRepository extends BaseRepository<Points> {

}
