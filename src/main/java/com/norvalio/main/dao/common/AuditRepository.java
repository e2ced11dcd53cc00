/*
 * Spring Data repository for Audit records, adding nothing to BaseRepository.
 */
package com.norvalio.main.dao.common;

import com.norvalio.main.api.model.common.Audit;

public interface AuditRepository extends BaseRepository<Audit> {
}
