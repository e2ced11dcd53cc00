/*
 * Spring service that gives Coupon entities the inherited BaseManager operations, with
 * CouponRepository injected through the overridden setter.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.account.Coupon;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.CouponRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CouponManager extends BaseManager<Coupon, CouponRepository> {

    @Override
    @Autowired
    public void setRepository(CouponRepository repository) {
        this.repository = repository;
    }
}
