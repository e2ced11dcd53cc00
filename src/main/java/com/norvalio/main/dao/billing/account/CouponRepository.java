/*
 * Declares the data-access interface for Coupon records, relying only on BaseRepository.
 */
package com.norvalio.main.dao.billing.account;

import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.dao.common.BaseRepository;

public interface CouponRepository extends BaseRepository<Coupon> {

}
