/*
 * Purges monitoring check points older than five days: each run queries those whose checkTime is
 * at or before now minus RETENTION_TIME, writes each one to the monitor logger so a copy stays in
 * the log, then deletes them together.
 */
package com.norvalio.main.center.finance;

import com.norvalio.main.api.model.billing.monitor.CheckPoint;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.billing.monitor.CheckPointManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RollingFile implements Task {

    private Logger logger = LoggerFactory.getLogger("monitor");

    @Autowired
    private CheckPointManager checkPointManager;

    /**
     * 5*24*60*60*1000 is 432,000,000 ms, five days; the product is computed in int and still fits
     * below Integer.MAX_VALUE.
     */
    private long RETENTION_TIME = 5*24*60*60*1000;

    @Override
    public TaskResult run() {
        List<CheckPoint> checkPoints = checkPointManager.getByFilter("checkTime#LE_OR_EQ#"
                + (System.currentTimeMillis() - RETENTION_TIME));
        for(CheckPoint checkPoint: checkPoints){
            logger.info(checkPoint.toString());
        }
        checkPointManager.deleteAll(checkPoints);
        return new TaskResult(true,"");
    }
}
