/*
 * Declares the data-access interface for Combo records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.combo.Combo;
import com.norvalio.main.dao.common.BaseRepository;

public interface ComboRepository extends BaseRepository<Combo> {
}
