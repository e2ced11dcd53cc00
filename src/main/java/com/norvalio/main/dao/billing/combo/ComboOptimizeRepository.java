package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboOptimize; declares no queries beyond BaseRepository.
 */
public interface ComboOptimizeRepository extends BaseRepository<ComboOptimize> {}
