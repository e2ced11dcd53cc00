package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboLink; declares no queries beyond BaseRepository.
 */
public interface ComboLinkRepository extends BaseRepository<ComboLink> {}
