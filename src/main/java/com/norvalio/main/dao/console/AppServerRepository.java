/*
 * Spring Data repository for AppServer entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.dao.common.BaseRepository;

public interface AppServerRepository extends BaseRepository<AppServer> {
}
