/*
 * Spring Data repository for PhysicsServerPool entities, inheriting every query from
 * BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.dao.common.BaseRepository;

public interface PhysicsServerPoolRepository extends BaseRepository<PhysicsServerPool> {
}
