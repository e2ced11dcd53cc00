package com.norvalio.main.dao.billing.monitor;

import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for CheckPoint; declares no queries beyond BaseRepository.
 */
public interface CheckPointRepository extends BaseRepository<CheckPoint> {}
