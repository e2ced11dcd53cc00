/*
 * Spring service exposing DownloadWaterBills through BaseManager.
 */
package com.norvalio.main.module.market;

import com.norvalio.main.api.model.market.DownloadWaterBills;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.market.DownloadWaterBillsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DownloadWaterBillsManager extends BaseManager<DownloadWaterBills, DownloadWaterBillsRepository> {

    /**
     * In this autowired override, Spring passes the DownloadWaterBillsRepository bean, which is
     * kept in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(DownloadWaterBillsRepository repository) {
        this.repository = repository;
    }
}
