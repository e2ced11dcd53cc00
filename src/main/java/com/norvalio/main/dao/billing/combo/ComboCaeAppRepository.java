package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboCaeApp;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboCaeApp; declares no queries beyond BaseRepository.
 */
public interface ComboCaeAppRepository extends BaseRepository<ComboCaeApp> {}
