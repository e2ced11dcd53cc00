package com.norvalio.main.module.protal;

import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.protal.AnnouncementRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to Announcement and AnnouncementRepository and adds no operations of its own.
 */
@Service
public class AnnouncementManager extends BaseManager<Announcement, AnnouncementRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(AnnouncementRepository repository) {
        this.repository = repository;
    }
}
