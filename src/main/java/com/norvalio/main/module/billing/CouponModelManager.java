/*
 * Spring service that manages CouponModel records through the inherited BaseManager methods once
 * Spring injects CouponModelRepository into the setter.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.account.CouponModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.CouponModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CouponModelManager extends BaseManager<CouponModel, CouponModelRepository> {
    @Override
    @Autowired
    public void setRepository(CouponModelRepository repository) {
        this.repository = repository;
    }
}
