/*
 * Registers as a startup runner, a context-aware bean and a Task, but no hook does real work.
 * Startup only logs two lines, the context callback discards its argument, and the Task run()
 * returns success with an empty message. The rest of its state, the injected ScheduleService and a
 * map from string keys to Long values, is only exposed through getters and setters.
 */
package com.norvalio.main.center.mobile;

import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.service.ScheduleService;

import java.util.HashMap;
import java.util.Map;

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
public class MobileService  implements ApplicationRunner, ApplicationContextAware, Task {

    private Logger logger = LoggerFactory.getLogger(MobileService.class);

    @Autowired
    private ScheduleService scheduleService;

    /**
     * Starts as an empty HashMap. Nothing in this class writes to it, and setWiseServerConnectTime
     * replaces the whole map.
     */
    private Map<String, Long> wiseServerConnectTime = new HashMap<>();

    public void run(ApplicationArguments args) throws Exception {
        logger.info("MobileService 启动中...");
        logger.info("MobileService 启动完成！");
    }


    /**
     * The context is not stored, so nothing later in this class can use it.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    }

    /**
     * Always succeeds, without reading or changing any field.
     */
    public TaskResult run(){
        return new TaskResult(true, "");

    }

    public Logger getLogger() {
        return logger;
    }

    public ScheduleService getScheduleService() {
        return scheduleService;
    }

    /**
     * Returns the live map, so changes made by callers show through this service.
     */
    public Map<String, Long> getWiseServerConnectTime() {
        return wiseServerConnectTime;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setScheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setWiseServerConnectTime(Map<String, Long> wiseServerConnectTime) {
        this.wiseServerConnectTime = wiseServerConnectTime;
    }
}
