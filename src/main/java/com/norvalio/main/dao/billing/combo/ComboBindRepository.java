package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboBind; declares no queries beyond BaseRepository.
 */
public interface ComboBindRepository extends BaseRepository<ComboBind> {}
