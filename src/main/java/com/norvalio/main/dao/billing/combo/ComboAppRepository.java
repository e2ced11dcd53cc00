package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboApp; declares no queries beyond BaseRepository.
 */
public interface ComboAppRepository extends BaseRepository<ComboApp> {}
