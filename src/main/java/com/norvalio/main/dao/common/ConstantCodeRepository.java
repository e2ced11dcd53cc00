/*
 * Spring Data repository for ConstantCode entities, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.ConstantCode;

public interface ConstantCodeRepository extends BaseRepository<ConstantCode> {
}
