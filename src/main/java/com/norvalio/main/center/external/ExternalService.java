/*
 * Drives business flows through the state machines configured in ExternalFlowConfig, keeping one
 * started machine per flow id in memory. A machine is built on first use and restored to the state
 * stored on its BusinessFlow record. It then receives events from commitSyncState, which waits
 * briefly and returns the reloaded record, or from commitAsyncState, which does not wait. A task
 * scheduled at startup runs every 30 seconds and drops cached machines whose flows are CLOSED;
 * startup also schedules the auto-approve task.
 */
package com.norvalio.main.center.external;

import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.module.external.flow.BusinessFlowManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.StateMachineFactory;
import org.springframework.statemachine.persist.StateMachinePersister;
import org.springframework.stereotype.Service;

@Service
public class ExternalService implements ApplicationRunner, ApplicationContextAware, Task {

    private Logger logger = LoggerFactory.getLogger(ExternalService.class);
    /**
     * Header keys under which the commit methods put values on each event message;
     * commitAsyncState sets only the user id and the message.
     */
    public static final String PAYLOAD_MESSAGE = "message";
    public static final String PAYLOAD_USERID = "userId";
    public static final String PAYLOAD_LATCH = "latch";
    public static final String PAYLOAD_EXTRA = "extra";


    private ApplicationContext context;

    @Autowired
    private StateMachineFactory<State, Events> stateMachineFactory;

    @Autowired
    private StateMachinePersister<State, Events, BusinessFlow> stateMachinePersist;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private BusinessFlowManager businessFlowManager;

    @Autowired
    private OrderAutoApprove orderAutoApprove;

    /**
     * Maps flow id to started machine. Entries are added only by getStateMachine and removed only
     * by the scheduled run once the flow is CLOSED.
     */
    private Map<String, StateMachine> cacheStateMachines = new ConcurrentHashMap<>();

    @Override
    public void run(ApplicationArguments args) throws Exception {
        logger.info("ExternalService 启动中...");
        // Six-field cron expressions: the first fires at seconds 0 and 30 of every minute, the
        // second at second 0 of every tenth minute. This service itself is the task whose run
        // closes machines.
        scheduleService.submitTask(UUID.randomUUID().toString(), "close stateMachine task", "0/30 * * * * ?", ExternalService.this, null);
        scheduleService.submitMasterTask(UUID.randomUUID().toString(), "auto approve task", "0 */10 * * * ?", orderAutoApprove, null);
        logger.info("ExternalService 启动完成！");
    }


    /**
     * Synchronized so that two first calls for the same flow cannot both build a machine.
     * Restoring after start moves the machine from the initial OPERATIONING to the state held by
     * the flow record, so a flow stored as DEPLOYING resumes in DEPLOYING.
     */
    private synchronized StateMachine<State, Events> getStateMachine(String flowId) throws Exception {
        if (!cacheStateMachines.containsKey(flowId)) {
            StateMachine<State, Events> stateMachine = stateMachineFactory.getStateMachine(flowId);
            stateMachine.start();
            stateMachinePersist.restore(stateMachine, businessFlowManager.getById(flowId));
            cacheStateMachines.put(flowId, (StateMachine) stateMachine);
        }
        return cacheStateMachines.get(flowId);
    }


    /**
     * Sends the event with a fresh latch in its headers and waits until that latch is counted down
     * or 10 seconds pass, whichever comes first; the await result is ignored. Any failure,
     * including an interrupt, is only logged. The flow record is re-read and returned in every
     * case, so callers see whatever state was stored by then.
     */
    public BusinessFlow commitSyncState(String flowId, String userId, String message, Object extra, Events event) {
        try {
            StateMachine<State, Events> stateMachine = getStateMachine(flowId);
            CountDownLatch latch = new CountDownLatch(1);
            if (stateMachine != null) {
                Map<String, Object> headers = new HashMap<>();
                headers.put(PAYLOAD_USERID, userId);
                headers.put(PAYLOAD_MESSAGE, message);
                headers.put(PAYLOAD_LATCH, latch);
                headers.put(PAYLOAD_EXTRA, extra);
                stateMachine.sendEvent(new GenericMessage<Events>(event, headers));
            }
            latch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("处理流程状态失败：{}", e.getMessage());
        }
        return businessFlowManager.getById(flowId);
    }

    /**
     * Unlike commitSyncState, failures from building or restoring the machine reach the caller,
     * and no latch is added or waited on.
     */
    public void commitAsyncState(String flowId, String userId, String message, Events event) throws Exception {
        StateMachine<State, Events> stateMachine = getStateMachine(flowId);
        if (stateMachine != null) {
            Map<String, Object> headers = new HashMap<>();
            headers.put(PAYLOAD_USERID, userId);
            headers.put(PAYLOAD_MESSAGE, message);
            stateMachine.sendEvent(new GenericMessage<Events>(event, headers));
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public TaskResult run() {
        // Looks up only the flows that currently have cached machines. Each one now CLOSED is
        // stopped and evicted, so a later call for that flow builds and restores a new machine.
        List<BusinessFlow> businessFlows = businessFlowManager.getByFilter("id#IN#"+StringUtil.join(cacheStateMachines.keySet()));
        for (BusinessFlow businessFlow : businessFlows) {
            if (businessFlow.getState().compareTo(State.CLOSED) == 0 && cacheStateMachines.containsKey(businessFlow.getId())) {
                cacheStateMachines.get(businessFlow.getId()).stop();
                cacheStateMachines.remove(businessFlow.getId());
                logger.info("流程 {} 已经关闭", businessFlow.getName());
            }
        }
        // Reports success regardless of how many machines were closed.
        return new TaskResult(true, "success");
    }
}
