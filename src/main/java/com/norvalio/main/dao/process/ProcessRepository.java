/*
 * Repository for the process model; the entity name is fully qualified so it does not clash with
 * java.lang.Process.
 */
package com.norvalio.main.dao.process;

import com.norvalio.main.dao.common.BaseRepository;

public interface ProcessRepository extends BaseRepository<com.norvalio.main.api.model.process.Process> {
}
