package com.norvalio.main.module.protal;

import com.norvalio.main.api.model.protal.AnnouncementUsers;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.protal.AnnouncementUsersRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ties BaseManager to AnnouncementUsers and AnnouncementUsersRepository and adds no operations of its own.
 */
@Service
public class AnnouncementUsersManager extends BaseManager<AnnouncementUsers, AnnouncementUsersRepository> {
    /**
     * Spring injects the repository through this setter.
     */
    @Autowired
    @Override
    public void setRepository(AnnouncementUsersRepository repository) {
        this.repository = repository;
    }
}
