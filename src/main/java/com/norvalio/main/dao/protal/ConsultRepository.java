/*
 * Repository for Consult entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.protal;

import com.norvalio.main.api.model.protal.Consult;
import com.norvalio.main.dao.common.BaseRepository;

public interface ConsultRepository extends BaseRepository<Consult> {
}
