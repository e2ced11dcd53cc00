/*
 * Spring Data repository for VmTemplate entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.console;

import com.norvalio.main.api.model.console.VmTemplate;
import com.norvalio.main.dao.common.BaseRepository;

public interface VmTemplateRepository extends BaseRepository<VmTemplate> {
}
