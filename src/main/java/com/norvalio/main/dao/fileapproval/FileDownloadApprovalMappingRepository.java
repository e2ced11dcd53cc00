package com.norvalio.main.dao.fileapproval;

import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * FileDownloadApprovalMapping 映射DAO
 *
 */
public interface FileDownloadApprovalMappingRepository extends BaseRepository<FileDownloadApprovalMapping> {

}
