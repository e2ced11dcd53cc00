/*
 * Gives data access to ExternalOrderResource records, with every operation taken from
 * BaseRepository unchanged.
 */
package com.norvalio.main.dao.external;

import com.norvalio.main.api.model.external.ExternalOrderResource;
import com.norvalio.main.dao.common.BaseRepository;

public interface ExternalOrderResourceRepository extends BaseRepository<ExternalOrderResource> {

}
