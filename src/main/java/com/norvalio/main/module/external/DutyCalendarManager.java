/*
 * Spring service managing DutyCalendar entities through BaseManager, with DutyCalendarRepository
 * injected by the container.
 */
package com.norvalio.main.module.external;

import com.norvalio.main.api.model.external.DutyCalendar;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.external.DutyCalendarRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyCalendarManager extends BaseManager<DutyCalendar, DutyCalendarRepository> {

    /**
     * Spring passes the repository bean here at creation; an instance made with new would not
     * receive it.
     */
    @Override
    @Autowired
    public void setRepository(DutyCalendarRepository repository) {
        this.repository = repository;
    }
}
