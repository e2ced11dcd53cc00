/*
 * Gives data access to BusinessFlow records, with every operation taken from BaseRepository
 * unchanged.
 */
package com.norvalio.main.dao.external.flow;

import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.dao.common.BaseRepository;

public interface BusinessFlowRepository extends BaseRepository<BusinessFlow> {

}
