/*
 * Declares the data-access interface for Business records, adding nothing to what BaseRepository
 * provides.
 */
package com.norvalio.main.dao.account;

import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.dao.common.BaseRepository;

public interface BusinessRepository  extends BaseRepository<Business> {
}
