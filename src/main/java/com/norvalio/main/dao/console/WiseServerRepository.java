/*
 * Spring Data repository for WiseServer entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.dao.common.BaseRepository;

public interface WiseServerRepository extends BaseRepository<WiseServer> {
}
