/*
 * Spring-managed BaseManager for DownloadList entities; its own code only wires in
 * DownloadListRepository.
 */
package com.norvalio.main.module.diskexplore;

import com.norvalio.main.api.model.diskexplore.DownloadList;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.diskexplore.DownloadListRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DownloadListManager extends BaseManager<DownloadList, DownloadListRepository> {

    /**
     * Setter injection by the container stores the repository bean in the inherited field.
     */
    @Override
    @Autowired
    public void setRepository(DownloadListRepository repository) {
        this.repository = repository;
    }
}
