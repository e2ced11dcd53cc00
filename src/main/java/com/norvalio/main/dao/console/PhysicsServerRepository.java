/*
 * Spring Data repository for PhysicsServer entities, inheriting every query from BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.dao.common.BaseRepository;

public interface PhysicsServerRepository extends BaseRepository<PhysicsServer> {
}
