/*
 * Manages ConstantCode records through BaseManager and can reseed the store: init first wipes the
 * existing codes, then saves, one at a time, the four risk-status defaults that getRiskStatus
 * builds.
 */
package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.ConstantCode;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.ConstantCodeRepository;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConstantCodeManager extends BaseManager<ConstantCode, ConstantCodeRepository> {

    private static Logger logger  = LoggerFactory.getLogger(ConstantCodeManager.class);

    @Autowired
    @Override
    public void setRepository(ConstantCodeRepository constantCodeRepository) {
        this.repository = constantCodeRepository;
    }


    /**
     * Clears every stored constant code and inserts the default risk-status codes.
     */
    public void init() {
        // Deleting first makes init repeatable, so a second call leaves the four defaults rather
        // than duplicate copies.
        deleteAll();
        for (ConstantCode code : getRiskStatus()) {
            repository.save(code);
        }
        logger.info("init ConstantCode end");
    }

    /**
     * Builds four codes that share the R_RISK_STATUS group and the same trailing label, ordered by
     * a sort index.
     */
    private List<ConstantCode> getRiskStatus() {
        List<ConstantCode> list=new ArrayList<>();
        // Post-increment gives the entries sort values 0, 1, 2 and 3 in list order.
        int sort=0;
        list.add(new ConstantCode("观察中","观察中","","R_RISK_STATUS",sort++,
                "风险状态"));
        list.add(new ConstantCode("寻求对策","寻求对策","","R_RISK_STATUS",sort++,
                "风险状态"));
        list.add(new ConstantCode("已应对","已应对","","R_RISK_STATUS",sort++,
                "风险状态"));
        list.add(new ConstantCode("清除","清除","","R_RISK_STATUS",sort++,
                "风险状态"));
        return list;
    }
}
