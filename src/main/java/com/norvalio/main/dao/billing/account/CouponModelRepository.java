/*
 * Declares the data-access interface for CouponModel records, adding nothing beyond
 * BaseRepository.
 */
package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.CouponModel;
import com.norvalio.main.dao.common.BaseRepository;

public interface CouponModelRepository extends BaseRepository<CouponModel> {


}
