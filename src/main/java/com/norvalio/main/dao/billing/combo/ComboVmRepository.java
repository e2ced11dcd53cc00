package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboVm;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboVm; declares no queries beyond BaseRepository.
 */
public interface ComboVmRepository extends BaseRepository<ComboVm> {}
