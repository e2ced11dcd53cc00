package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboLocalDisk; declares no queries beyond BaseRepository.
 */
public interface ComboLocalDiskRepository extends BaseRepository<ComboLocalDisk> {}
