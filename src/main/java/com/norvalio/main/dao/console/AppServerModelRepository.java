/*
 * Spring Data repository for AppServerModel entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.AppServerModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface AppServerModelRepository extends BaseRepository<AppServerModel> {
}
