/*
 * Spring service for FileDownloadApproval records that adds three user-keyed lookups to
 * BaseManager, each passing straight through to the repository injected by the setter.
 */
package com.norvalio.main.module.fileapproval;

import com.norvalio.main.api.model.diskexplore.FileDownloadApproval;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.fileapproval.FileDownloadApprovalRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileDownloadApprovalManager extends BaseManager<FileDownloadApproval, FileDownloadApprovalRepository> {

    @Autowired
    @Override
    public void setRepository(FileDownloadApprovalRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns the repository's list unchanged; the name of the query method asks for the newest
     * creation time first.
     */
    public List<FileDownloadApproval> findByUserId(String userId) {
        return repository.findByUserIdOrderByCreateTimeDesc(userId);
    }

    /**
     * An empty repository result comes back as null rather than an empty list, so callers must
     * check for null.
     */
    public List<FileDownloadApproval> getMyApproval(String approvalUserId) {
        return repository.findAllWithUserId(approvalUserId).orElse(null);
    }

    public List<FileDownloadApproval> getMyApply(String userId) {
        // Same null-on-empty rule as getMyApproval.
        return repository.findMyAllApplyWithUserId(userId).orElse(null);
    }

}
