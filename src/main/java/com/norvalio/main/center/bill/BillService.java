/*
 * Schedules BillGenerater at application startup and offers on-demand regeneration of one
 * account's bills. Spring Boot calls run once the context has started; run builds the generator
 * and submits it as a master task, and directGenerateBill delegates to that same instance.
 */
package com.norvalio.main.center.bill;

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
public class BillService implements ApplicationRunner, ApplicationContextAware
{
    private Logger logger = LoggerFactory.getLogger(BillService.class);

    private ApplicationContext context;

    @Autowired
    private ScheduleService scheduleService;

    private BillGenerater billGenerater;

    @Override
    public void run(ApplicationArguments args) throws Exception
    {
        logger.info("BillService 启动中...");

        // Building the generator here puts its constructor's bean lookups after context startup.
        // billGenerater stays null until run completes, so directGenerateBill must not be called
        // earlier.
        billGenerater = new BillGenerater();

        // Each startup uses a new random UUID as the task id. The cron expression 0 0 2 * * ?
        // fires daily at 02:00:00, and no listeners are registered.
        scheduleService.submitMasterTask(UUID.randomUUID().toString(),
                "bill generater task", "0 0 2 * * ?", billGenerater, null);

        logger.info("BillService 启动完成！");
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        context = applicationContext;
    }

    /**
     * 立即生成账单
     */
    public void directGenerateBill(String accountId, String period){
        billGenerater.directGenerateBill(accountId, period);
    }
}
