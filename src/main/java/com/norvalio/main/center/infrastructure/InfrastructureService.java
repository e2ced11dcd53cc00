/*
 * As a Task, syncs the power state of cloud desktops for each available WiseOS server. At startup
 * it only writes log lines. Its Task run() loads every server from WiseServerManager and hands
 * each available one to WiseOSContext. The context callback only stores its argument. All
 * collaborators are injected, and each has a public getter and setter, so it can be read or
 * replaced from outside.
 */
package com.norvalio.main.center.infrastructure;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.utils.WiseOSHelper;

import java.util.List;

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
public class InfrastructureService implements ApplicationRunner, ApplicationContextAware, Task {

    /**
     * Not final: setLogger replaces it, and every later log line from both run methods goes to the
     * new logger.
     */
    private Logger logger = LoggerFactory.getLogger(InfrastructureService.class);

    @Autowired
    private ScheduleService scheduleService;

    /**
     * Spring sets this through setApplicationContext, and setContext writes the same field, so
     * whichever call comes last wins; only getContext reads it.
     */
    private ApplicationContext context;

    @Autowired
    private WiseOSContext wiseOSContext;

    @Autowired
    private ParaOSContext paraOSContext;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    /**
     * Startup hook that only writes the starting and finished log lines. It does not run the sync,
     * so the first sync happens only when something calls the no-argument run().
     */
    public void run(ApplicationArguments args) throws Exception {
        logger.info("InfrastructureService 启动中...");
        logger.info("InfrastructureService 启动完成！");
    }


    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Task entry point. Servers are visited in the order findAll returns them. An exception from
     * findAll or from a sync is not caught here, so it ends the loop and no TaskResult is
     * returned.
     */
    public TaskResult run(){
        logger.info("WiseOS 环境云桌面开关机信息同步任务启动中...");
        List<WiseServer> wiseServers = wiseServerManager.findAll();
        for (WiseServer wiseServer : wiseServers){
            // Only servers flagged available are synced; the others are skipped without any log
            // line.
            if (wiseServer.getAvaliable()) {
                wiseOSContext.syncDesktopPowerState(wiseServer);
            }
        }

        logger.info("WiseOS 环境云桌面开关机信息同步任务运行完成！");
        // Success with an empty message is returned whenever the loop finishes, even for an empty
        // list or when no server was available.
        return new TaskResult(true, "");
    }

    public Logger getLogger() {
        return logger;
    }

    public ScheduleService getScheduleService() {
        return scheduleService;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public WiseOSContext getWiseOSContext() {
        return wiseOSContext;
    }

    public ParaOSContext getParaOSContext() {
        return paraOSContext;
    }

    public WiseServerManager getWiseServerManager() {
        return wiseServerManager;
    }

    public WiseOSHelper getWiseOSHelper() {
        return wiseOSHelper;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setScheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    public void setWiseOSContext(WiseOSContext wiseOSContext) {
        this.wiseOSContext = wiseOSContext;
    }

    public void setParaOSContext(ParaOSContext paraOSContext) {
        this.paraOSContext = paraOSContext;
    }

    public void setWiseServerManager(WiseServerManager wiseServerManager) {
        this.wiseServerManager = wiseServerManager;
    }

    public void setWiseOSHelper(WiseOSHelper wiseOSHelper) {
        this.wiseOSHelper = wiseOSHelper;
    }
}
