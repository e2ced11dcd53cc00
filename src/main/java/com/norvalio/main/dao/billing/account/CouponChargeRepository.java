/*
 * Declares the data-access interface for CouponCharge records, adding nothing beyond
 * BaseRepository.
 */
package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.CouponCharge;
import com.norvalio.main.dao.common.BaseRepository;

public interface CouponChargeRepository extends BaseRepository<CouponCharge> {
}
