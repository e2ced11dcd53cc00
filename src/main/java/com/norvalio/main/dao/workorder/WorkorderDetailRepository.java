package com.norvalio.main.dao.workorder;

import com.norvalio.main.api.model.workorder.WorkorderDetail;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for WorkorderDetail; declares no queries beyond BaseRepository.
 */
public interface WorkorderDetailRepository extends BaseRepository<WorkorderDetail> {}
