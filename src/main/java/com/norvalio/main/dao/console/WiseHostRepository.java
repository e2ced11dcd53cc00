/*
 * Spring Data repository for WiseHost entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.WiseHost;
import com.norvalio.main.dao.common.BaseRepository;

public interface WiseHostRepository extends BaseRepository<WiseHost> {
}
