package com.norvalio.main.dao.billing.combo;

import com.norvalio.main.api.model.billing.combo.resource.ComboPhysicsServerModel;
import com.norvalio.main.dao.common.BaseRepository;

/**
 * Database access layer for ComboPhysicsServerModel; declares no queries beyond BaseRepository.
 */
public interface ComboPhysicsServerModelRepository extends BaseRepository<ComboPhysicsServerModel> {}
