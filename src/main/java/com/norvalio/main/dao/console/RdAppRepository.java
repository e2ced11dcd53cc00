/*
 * Spring Data repository for RdApp entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.dao.common.BaseRepository;

public interface RdAppRepository extends BaseRepository<RdApp> {
}
