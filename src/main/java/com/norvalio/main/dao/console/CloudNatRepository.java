/*
 * Spring Data repository for CloudNat entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.CloudNat;
import com.norvalio.main.dao.common.BaseRepository;

public interface CloudNatRepository extends BaseRepository<CloudNat> {
}
