/*
 * Spring Data repository for WiseServerConfig entities, inheriting every query from
 * BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.dao.common.BaseRepository;

public interface WiseServerConfigRepository extends BaseRepository<WiseServerConfig> {
}
