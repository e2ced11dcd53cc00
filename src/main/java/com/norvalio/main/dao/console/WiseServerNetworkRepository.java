/*
 * Spring Data repository for WiseServerNetwork entities, inheriting every query from
 * BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.WiseServerNetwork;
import com.norvalio.main.dao.common.BaseRepository;

public interface WiseServerNetworkRepository
    extends BaseRepository<WiseServerNetwork> {
}
