/*
 * Service for WebdavOpLog entities that inherits every operation from BaseManager and only
 * supplies the typed repository.
 */
package com.norvalio.main.module.diskexplore;

import com.norvalio.main.api.model.diskexplore.WebdavOpLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.diskexplore.WebdavOpLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebdavOpLogManager extends BaseManager<WebdavOpLog, WebdavOpLogRepository> {

    /**
     * The container invokes this setter during creation, keeping WebdavOpLogRepository in the
     * inherited field.
     */
    @Override
    @Autowired
    public void setRepository(WebdavOpLogRepository repository) {
        this.repository = repository;
    }
}
