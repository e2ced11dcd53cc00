/*
 * Registers seven recurring jobs with the scheduler once the Spring application has started, and
 * supplies the work each job runs. Each public check method wraps a private worker in an anonymous
 * Task. Each worker fans one kind of check out to the per-resource-type context beans in a fixed
 * order. Four of the workers first read a switch from SystemConfig and do nothing when it is off,
 * while trial cleanup and the no-bill check run on every firing. Every worker returns a successful
 * TaskResult with an empty message, so the scheduler sees success whether or not any context found
 * work.
 */
package com.norvalio.main.center.resource;

import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.setting.SystemConfig;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class ResourceService implements ApplicationRunner {
    private Logger logger = LoggerFactory.getLogger(ResourceService.class);
    private ApplicationContext context;

    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    private SystemConfig systemConfig;

    /** *************** Resource Context ***************** */
    @Autowired
    private UserAppContext userAppContext;
    @Autowired
    private UserAppServerContext userAppServerContext;
    @Autowired
    private UserPhysicsServerContext userPhysicsServerContext;
    @Autowired
    private UserCaeAppContext userCaeAppContext;
    @Autowired
    private UserVmContext userVmContext;
    @Autowired
    private UserDiskContext userDiskContext;
    /** ************************************************** */

    public void run(ApplicationArguments args) throws Exception {
        logger.info("ResourceService 启动中...");
        // Each job gets a fresh random UUID as its id, a display name, a Quartz-style cron
        // expression whose first field is seconds, the Task to run and a null final argument. This
        // one fires every two minutes, and its Task comes straight from the VM context rather than
        // from a method of this class.
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "vmDeployChecktask", "0 */2 * * * ?", this.userVmContext.checkVmDeployStateTask(), null);
        // The trial cleanup here and the no-bill check below both fire every five minutes.
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "clean trail app task", "0 */5 * * * ?", this.checkTrailAppRelease(), null);
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "check nobill expire task", "0 */5 * * * ?", this.checkNoBillDeadLine(), null);
        // The expiry and lock reminders fire once a day at midnight, which matches the 24-hour
        // reminder window that UserAppContext tests, so a resource falls inside that window on one
        // run.
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "check expire time task", "0 0 0 */1 * ?", this.checkResourceExpireTime(), null);
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "check lock time task", "0 0 0 */1 * ?", this.checkResourceLockTime(), null);
        // The on-demand lock reminder and the deadline handling fire at the top of every hour.
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "check demand lock time task", "0 0 */1 * * ?", this.checkDemandResourceLockTime(), null);
        this.scheduleService.submitMasterTask(UUID.randomUUID().toString(), "check deadline task", "0 0 */1 * * ?", this.checkResourceDeadLine(), null);
        logger.info("ResourceService 启动完成！");
    }

    /**
     * 清理试用应用任务 (5分钟检测一次)
     */
    public Task checkTrailAppRelease() {
        // The anonymous Task only delegates, and each call to this method builds a new Task
        // object. run() reaches the worker through the enclosing instance, so it uses the contexts
        // injected into this bean at the time the job fires.
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkTrailAppReleaseTask();
            }
        };
        return task;
    }

    /**
     * Trial cleanup is not gated by any SystemConfig switch, and only the app and CAE app contexts
     * take part. The TaskResult that UserAppContext returns is ignored, and success is reported
     * regardless.
     */
    private TaskResult checkTrailAppReleaseTask() {
        this.userAppContext.checkTrailAppResource();
        this.userCaeAppContext.checkTrailAppResource();
        return new TaskResult(true, "");
    }

    /** 检测资源即将到期任务 (每天执行一次) */
    public Task checkResourceExpireTime() {
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkResourceExpireTimeTask();
            }
        };
        return task;
    }

    private TaskResult checkResourceExpireTimeTask() {
        // When the pre-expiry switch is off, the whole pass is skipped and the task still reports
        // success.
        if (systemConfig.getSchedule_check_pre_expiretime()) {
            this.userAppContext.checkReourceExpireTime();
            this.userAppServerContext.checkReourceExpireTime();
            this.userVmContext.checkReourceExpireTime();
            this.userPhysicsServerContext.checkReourceExpireTime();
            this.userDiskContext.checkReourceExpireTime();
            this.userCaeAppContext.checkReourceExpireTime();
        }
        return new TaskResult(true, "");
    }

    /** 检测资源即将回收任务 (每天执行一次) */
    public Task checkResourceLockTime() {
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkResourceLockTimeTask();
            }
        };
        return task;
    }

    private TaskResult checkResourceLockTimeTask() {
        // The same pre-lock switch gates this daily pass and the hourly on-demand pass below, so
        // turning it off silences both kinds of lock reminder.
        if (systemConfig.getSchedule_check_pre_locktime()) {
            this.userAppContext.checkReourceLockTime();
            this.userAppServerContext.checkReourceLockTime();
            this.userVmContext.checkReourceLockTime();
            this.userPhysicsServerContext.checkReourceLockTime();
            this.userDiskContext.checkReourceLockTime();
            this.userCaeAppContext.checkReourceLockTime();
        }
        return new TaskResult(true, "");
    }

    /** 检测按需计费资源的回收提醒任务 (每小时执行一次) */
    public Task checkDemandResourceLockTime() {
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkDemandResourceLockTimeTask();
            }
        };
        return task;
    }

    /**
     * Only four contexts take part here; the app server and disk contexts are not called for
     * on-demand lock reminders.
     */
    private TaskResult checkDemandResourceLockTimeTask() {
        if (systemConfig.getSchedule_check_pre_locktime()) {
            this.userAppContext.checkDemandReourceLockTime();
            this.userVmContext.checkDemandReourceLockTime();
            this.userPhysicsServerContext.checkDemandReourceLockTime();
            this.userCaeAppContext.checkDemandReourceLockTime();
        }
        return new TaskResult(true, "");
    }

    /** 检测资源已经到期任务，执行处理方法 (每小时执行一次) */
    public Task checkResourceDeadLine() {
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkResourceDeadLineTask();
            }
        };
        return task;
    }

    private TaskResult checkResourceDeadLineTask() {
        // Acting on deadlines that have been reached uses its own switch, separate from the two
        // reminder switches, and the CAE app context is not part of this pass.
        if (systemConfig.getSchedule_check_post_expiretime()) {
            this.userAppContext.checkResourceDeadline();
            this.userVmContext.checkResourceDeadline();
            this.userPhysicsServerContext.checkResourceDeadline();
            this.userAppServerContext.checkResourceDeadline();
            this.userDiskContext.checkResourceDeadline();
        }
        return new TaskResult(true, "");
    }

    /** 检测没有计费的资源是否达到到期时间，执行处理方法 (5分钟执行一次) */
    public Task checkNoBillDeadLine() {
        Task task = new Task() {
            @Override
            public TaskResult run() {
                return checkNoBillDeadLineTask();
            }
        };
        return task;
    }

    /**
     * Runs without any switch and calls all six contexts. For the app context, this re-saves the
     * active flag of every grant that has not started billing, every five minutes.
     */
    private TaskResult checkNoBillDeadLineTask() {
        this.userAppContext.checkNoBillExpireTime();
        this.userAppServerContext.checkNoBillExpireTime();
        this.userCaeAppContext.checkNoBillExpireTime();
        this.userDiskContext.checkNoBillExpireTime();
        this.userPhysicsServerContext.checkNoBillExpireTime();
        this.userVmContext.checkNoBillExpireTime();
        return new TaskResult(true, "");
    }

    public Logger getLogger() {
        return logger;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public ScheduleService getScheduleService() {
        return scheduleService;
    }

    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    public UserAppContext getUserAppContext() {
        return userAppContext;
    }

    public UserAppServerContext getUserAppServerContext() {
        return userAppServerContext;
    }

    public UserPhysicsServerContext getUserPhysicsServerContext() {
        return userPhysicsServerContext;
    }

    public UserCaeAppContext getUserCaeAppContext() {
        return userCaeAppContext;
    }

    public UserVmContext getUserVmContext() {
        return userVmContext;
    }

    public UserDiskContext getUserDiskContext() {
        return userDiskContext;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    public void setScheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setSystemConfig(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    public void setUserAppContext(UserAppContext userAppContext) {
        this.userAppContext = userAppContext;
    }

    public void setUserAppServerContext(UserAppServerContext userAppServerContext) {
        this.userAppServerContext = userAppServerContext;
    }

    public void setUserPhysicsServerContext(UserPhysicsServerContext userPhysicsServerContext) {
        this.userPhysicsServerContext = userPhysicsServerContext;
    }

    public void setUserCaeAppContext(UserCaeAppContext userCaeAppContext) {
        this.userCaeAppContext = userCaeAppContext;
    }

    public void setUserVmContext(UserVmContext userVmContext) {
        this.userVmContext = userVmContext;
    }

    public void setUserDiskContext(UserDiskContext userDiskContext) {
        this.userDiskContext = userDiskContext;
    }
}
