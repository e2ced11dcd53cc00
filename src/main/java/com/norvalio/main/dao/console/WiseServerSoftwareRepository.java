/*
 * Spring Data repository for WiseServerSoftware entities, inheriting every query from
 * BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.WiseServerSoftware;
import com.norvalio.main.dao.common.BaseRepository;

public interface WiseServerSoftwareRepository
    extends BaseRepository<WiseServerSoftware> {
}
