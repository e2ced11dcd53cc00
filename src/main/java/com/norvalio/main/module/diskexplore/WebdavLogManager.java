/*
 * Exposes WebdavLog entities through BaseManager as a Spring service backed by
 * WebdavLogRepository.
 */
package com.norvalio.main.module.diskexplore;

import com.norvalio.main.api.model.diskexplore.WebdavLog;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.diskexplore.WebdavLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebdavLogManager extends BaseManager<WebdavLog, WebdavLogRepository> {

    @Override
    @Autowired
    public void setRepository(WebdavLogRepository repository) {
        this.repository = repository;
    }
}
