/*
 * Spring Data repository for GroupNat entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.GroupNat;
import com.norvalio.main.dao.common.BaseRepository;

public interface GroupNatRepository extends BaseRepository<GroupNat> {
}
