/*
 * Spring service for DisWaterBills records that relies entirely on inherited BaseManager
 * behaviour, backed by the DisWaterBillsRepository bean Spring passes to setRepository.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.account.DisWaterBills;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.DisWaterBillsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DisWaterBillsManager extends BaseManager<DisWaterBills, DisWaterBillsRepository> {

    @Override
    @Autowired
    public void setRepository(DisWaterBillsRepository repository) {
        this.repository = repository;
    }
}
