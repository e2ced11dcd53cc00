package com.norvalio.main.module.billing.monitor;

import com.norvalio.main.api.model.billing.monitor.TimeRange;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.monitor.TimeRangeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to TimeRange and TimeRangeRepository and adds no operations of its own.
 */
@Service
public class TimeRangeManager extends BaseManager<TimeRange, TimeRangeRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(TimeRangeRepository repository) {
        this.repository = repository;
    }
}
