/*
 * Spring service for FileDownloadApprovalMapping entities built on BaseManager; the class consists
 * only of the autowired setter through which Spring supplies its repository.
 */
package com.norvalio.main.module.fileapproval;

import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.fileapproval.FileDownloadApprovalMappingRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileDownloadApprovalMappingManager extends BaseManager<FileDownloadApprovalMapping, FileDownloadApprovalMappingRepository> {

    @Autowired
    @Override
    public void setRepository(FileDownloadApprovalMappingRepository repository) {
        this.repository = repository;
    }
}
