/*
 * Spring Data repository for RdAppModel entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.RdAppModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface RdAppModelRepository extends BaseRepository<RdAppModel> {
}
