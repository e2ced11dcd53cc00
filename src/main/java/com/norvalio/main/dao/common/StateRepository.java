/*
 * Spring Data repository for State entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.State;

public interface StateRepository extends BaseRepository<State> {
}
