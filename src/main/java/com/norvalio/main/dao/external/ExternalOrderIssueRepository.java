/*
 * Gives data access to ExternalOrderIssue records, with every operation taken from BaseRepository
 * unchanged.
 */
package com.norvalio.main.dao.external;

import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.dao.common.BaseRepository;

public interface ExternalOrderIssueRepository extends BaseRepository<ExternalOrderIssue> {

}
