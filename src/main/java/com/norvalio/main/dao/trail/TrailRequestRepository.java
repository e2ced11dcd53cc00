package com.norvalio.main.dao.trail;

import com.norvalio.main.api.model.trail.TrailRequest;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for TrailRequest; declares no queries beyond BaseRepository.
 */
public interface TrailRequestRepository extends BaseRepository<TrailRequest> {}
