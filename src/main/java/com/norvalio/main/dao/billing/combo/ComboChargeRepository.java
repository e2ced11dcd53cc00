package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.ComboCharge;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboCharge; declares no queries beyond BaseRepository.
 */
public interface ComboChargeRepository extends BaseRepository<ComboCharge> {}
