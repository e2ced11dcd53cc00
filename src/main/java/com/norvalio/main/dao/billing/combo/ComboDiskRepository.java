package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboDisk; declares no queries beyond BaseRepository.
 */
public interface ComboDiskRepository extends BaseRepository<ComboDisk> {}
