package com.norvalio.main.dao.workorder;

import com.norvalio.main.api.model.workorder.Workorder;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for Workorder; declares no queries beyond BaseRepository.
 */
public interface WorkorderRepository extends BaseRepository<Workorder> {}
