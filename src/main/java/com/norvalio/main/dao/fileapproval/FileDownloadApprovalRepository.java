/*
 * Spring Data repository for FileDownloadApproval rows, adding three lookups keyed by a user id,
 * each ordered newest first by creation time.
 */
package com.norvalio.main.dao.fileapproval;

import com.norvalio.main.api.model.diskexplore.FileDownloadApproval;
import com.norvalio.main.dao.common.BaseRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

/**
 * FileDownloadApproval DAO
 *
 */
public interface FileDownloadApprovalRepository extends BaseRepository<FileDownloadApproval> {
    List<FileDownloadApproval> findByUserIdOrderByCreateTimeDesc(String userId);

    /**
     * Compares approved_user_ids with the whole id for equality; the LEFT JOIN to c_user neither
     * filters nor adds columns, since only c.* is selected.
     */
    @Query(value = "SELECT c.* FROM c_file_download_approval c LEFT JOIN c_user u ON c.user_id = u.id where c.approved_user_ids = ?1 order by c.create_time desc",nativeQuery = true)
    Optional<List<FileDownloadApproval>> findAllWithUserId(String userId);

    /**
     * Selects the same applicant rows as findByUserIdOrderByCreateTimeDesc, through native SQL.
     */
    @Query(value = "SELECT c.* FROM c_file_download_approval c  where c.user_id = ?1 order by c.create_time desc",nativeQuery = true)
    Optional<List<FileDownloadApproval>> findMyAllApplyWithUserId(String userId);
}
