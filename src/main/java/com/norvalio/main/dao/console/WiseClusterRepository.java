/*
 * Spring Data repository for WiseCluster entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.WiseCluster;
import com.norvalio.main.dao.common.BaseRepository;

public interface WiseClusterRepository extends BaseRepository<WiseCluster> {
}
