/*
 * Repository for Schedule entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.schedule;

import com.norvalio.main.api.model.schedule.Schedule;
import com.norvalio.main.dao.common.BaseRepository;

public interface ScheduleRepository extends BaseRepository<Schedule> {
}
