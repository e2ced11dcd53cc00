/*
 * Adds a per-type sum query over water-bill records on top of the inherited BaseManager
 * operations.
 */
package com.norvalio.main.module.billing;

import com.norvalio.main.api.model.billing.account.WaterBills;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.billing.account.WaterBillsRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WaterBillsManager extends BaseManager<WaterBills, WaterBillsRepository> {

    @Override
    @Autowired
    public void setRepository(WaterBillsRepository repository) {
        this.repository = repository;
    }

    /**
     * 获取各个类型消费总数
     * @param type 类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param sales 销售ids
     */
    public List getSumWaterbillsByType(String type, String startTime, String endTime,List<String> sales){
        // Unwraps the repository's Optional and returns null when it is empty, so callers must
        // check for null. The result is a raw List whose element type the repository decides.
        return repository.getSumWaterbillsByType(type,startTime,endTime, sales).orElse(null);
    }
}
