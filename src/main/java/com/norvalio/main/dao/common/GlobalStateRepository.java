/*
 * Spring Data repository for GlobalState entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.GlobalState;

public interface GlobalStateRepository extends BaseRepository<GlobalState> {
}
