/*
 * Gives data access to DutyCalendar records, with every operation taken from BaseRepository
 * unchanged.
 */
package com.norvalio.main.dao.external;

import com.norvalio.main.api.model.external.DutyCalendar;
import com.norvalio.main.dao.common.BaseRepository;

public interface DutyCalendarRepository extends BaseRepository<DutyCalendar> {
}
