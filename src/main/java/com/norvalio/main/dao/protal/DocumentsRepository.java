/*
 * Repository for Documents entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.protal;

import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.dao.common.BaseRepository;

public interface DocumentsRepository extends BaseRepository<Documents> {
}
