/*
 * Repository for OrgApp entities, adding nothing beyond what BaseRepository declares.
 */
package com.norvalio.main.dao.resource;

import com.norvalio.main.api.model.resource.OrgApp;
import com.norvalio.main.dao.common.BaseRepository;

public interface OrgAppRepository extends BaseRepository<OrgApp> {
}
