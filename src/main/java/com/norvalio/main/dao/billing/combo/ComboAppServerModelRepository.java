package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboAppServerModel;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboAppServerModel; declares no queries beyond BaseRepository.
 */
public interface ComboAppServerModelRepository extends BaseRepository<ComboAppServerModel> {}
