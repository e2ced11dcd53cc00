package com.norvalio.main.dao.billing.monitor;

import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for TimeRange; declares no queries beyond BaseRepository.
 */
public interface TimeRangeRepository extends BaseRepository<TimeRange> {}
