/*
 * Starts the finance background jobs once Spring Boot has finished starting, by registering three
 * tasks with the schedule service. The injected AccountConnect and AccountGenerater beans each run
 * at second 0 of every fifth minute, and RollingFile runs at the top of every twelfth hour. Each
 * registration gets a random UUID as its task id, so every startup submits new ids.
 */
package com.norvalio.main.center.finance;

import com.norvalio.main.service.ScheduleService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class FinanceService implements ApplicationRunner, ApplicationContextAware {
    private Logger logger = LoggerFactory.getLogger(FinanceService.class);

    /**
     * Set by Spring through setApplicationContext during bean initialisation, which happens before
     * run is called.
     */
    private ApplicationContext context;
    @Autowired
    private RollingFile rollingFile;
    @Autowired
    private AccountGenerater accountGenerater;
    @Autowired
    private AccountConnect accountConnect;
    @Autowired
    private ScheduleService scheduleService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        logger.info("FinanceService 启动中...");
        scheduleService.submitMasterTask(UUID.randomUUID().toString(),"collect check task",
                "0 */5 * * * ?",accountConnect,null);
        scheduleService.submitMasterTask(UUID.randomUUID().toString(),"acccount check task",
                "0 */5 * * * ?",accountGenerater,null);
        scheduleService.submitMasterTask(UUID.randomUUID().toString(),"rolling file task",
                "0 0 */12 * * ?",rollingFile,null);
        logger.info("FinanceService 启动完成！");
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

}
