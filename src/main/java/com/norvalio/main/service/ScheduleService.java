/*
 * Wraps a Quartz Scheduler so callers can submit cron-driven tasks by uuid, pause, resume or
 * remove them, and receive per-uuid listener callbacks with each run's TaskResult. submitTask and
 * submitMasterTask build a job and trigger both keyed by (uuid, uuid), remember the JobKey in
 * tasks and the listeners in listeners, and schedule the job. When a trigger fires, ProxyTask or
 * ProxyMasterTask reads the task and this service back from the job data, runs the task and calls
 * notify. The service is itself a Task: at startup it schedules its own run every three minutes,
 * which drops map entries whose Quartz job no longer exists.
 */
package com.norvalio.main.service;

import com.norvalio.main.api.service.schedule.Schedule;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskListener;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.ZooKeeperHelper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class ScheduleService implements ApplicationRunner, Task, Schedule {
    private Logger logger = LoggerFactory.getLogger(ScheduleService.class);

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private SystemConfig systemConfig;

    /**
     * 任务列表
     */
    private ConcurrentHashMap<String, JobKey> tasks = new ConcurrentHashMap<>();
    /**
     * Listeners per task uuid. A list may be the caller's own object passed to submitTask, so
     * notify copies it under the list's monitor before calling out.
     */
    private ConcurrentHashMap<String, List<TaskListener>> listeners = new ConcurrentHashMap<>();


    /**
     * Cleanup pass: for each tracked uuid whose job Quartz no longer holds, both its key and its
     * listeners are dropped. Removing while iterating keySet is allowed by ConcurrentHashMap's
     * weakly consistent iterator. A SchedulerException is only printed, and that entry waits for
     * the next pass; the result always reports success.
     */
    @Override
    public TaskResult run() {
        /*
        检测到期任务
         */
        for (String key: this.tasks.keySet()) {
            try {
                boolean exist = scheduler.checkExists(this.tasks.get(key));
                if (!exist) {
                    this.listeners.remove(key);
                    this.tasks.remove(key);
                }
            } catch (SchedulerException e) {
                e.printStackTrace();
            }
        }
        return new TaskResult(true, "");
    }

    /**
     * Called by the job classes after each run; it does nothing when no listeners are registered
     * for the uuid. Listeners run on a copy taken under the list's lock, so a registration during
     * delivery does not disturb the loop and the lock is not held while they run.
     */
    public void notify(String uuid, TaskResult taskResult) {
        List<TaskListener> list = this.listeners.get(uuid);
        if (list != null) {
            List<TaskListener> snapshot;
            synchronized (list) {
                snapshot = new LinkedList<>(list);
            }
            for (TaskListener listener: snapshot) {
                listener.notify(taskResult);
            }
        }
    }

    /**
     * computeIfAbsent creates the list atomically, so concurrent first registrations for one uuid
     * share a single list; add then locks the same list that notify locks.
     */
    @Override
    public void registerListener(String uuid, TaskListener listener) {
        List<TaskListener> list = this.listeners.computeIfAbsent(uuid, k -> new LinkedList<>());
        synchronized (list) {
            list.add(listener);
        }
    }

    /**
     * Removes only the first listener whose runtime class equals the given class exactly, so
     * subclasses do not match; an unknown uuid changes nothing.
     */
    @Override
    public void removeListener(String uuid, Class<? extends TaskListener> listener) {
        if (this.listeners.containsKey(uuid)) {
            for (int i = 0; i < this.listeners.get(uuid).size(); i++) {
                if (this.listeners.get(uuid).get(i).getClass() ==listener) {
                    this.listeners.get(uuid).remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Pauses, then deletes the Quartz job and forgets its key and listeners. It also returns true
     * when the job was already gone, leaving any map entries to the cleanup pass; only a
     * SchedulerException yields false.
     */
    @Override
    public boolean removeTask(String uuid) {
        try {
            if (scheduler.checkExists(tasks.get(uuid))) {
                scheduler.pauseJob(tasks.get(uuid));
                scheduler.deleteJob(tasks.get(uuid));
                this.tasks.remove(uuid);
                this.listeners.remove(uuid);
            }
            return true;
        } catch (SchedulerException e) {
           logger.error("Remove Task {} error: {}", uuid, e.getMessage());
           return false;
        }
    }

    /**
     * Pausing keeps the job and its trigger so resumeTask can restart it; both methods return
     * false only when Quartz throws SchedulerException.
     */
    @Override
    public boolean suspendTask(String uuid) {
        try {
            scheduler.pauseJob(tasks.get(uuid));
            return true;
        } catch (SchedulerException e) {
            logger.error("Suspend Task {} error: {}", uuid, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean resumeTask(String uuid) {
        try {
            scheduler.resumeJob(this.tasks.get(uuid));
            return true;
        } catch (SchedulerException e) {
            logger.error("Resume Task {} error: {}", uuid, e.getMessage());
            return false;
        }
    }

    @Override
    public String submitTask(String uuid, String name, String crontime, Task task, List<TaskListener> listenersList) {
        try {
            JobKey jobKey = new JobKey(uuid, uuid);
            JobDetail jobDetail = JobBuilder.newJob(ProxyTask.class).withIdentity(jobKey).build();
            jobDetail.getJobDataMap().put("uuid", uuid);
            jobDetail.getJobDataMap().put("task", task);
            jobDetail.getJobDataMap().put("sm", this);
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(uuid, uuid)
                    .startNow()
                    .withSchedule(CronScheduleBuilder.cronSchedule(crontime))
                    .build();
            // The duplicate check runs before the maps are touched, so a rejected uuid leaves the
            // entries of the already scheduled job intact.
            if (scheduler.checkExists(jobKey)) {
                logger.error("schdule task {} error: job already exists", uuid);
                return null;
            }
            // The maps are filled before scheduleJob. If scheduling then throws, the key stays
            // until the cleanup pass finds no job and removes it.
            this.tasks.put(uuid, jobKey);
            if (null != listenersList && listenersList.size()>0) {
                // The caller's list object itself is stored and replaces any listeners registered
                // earlier under this uuid; a null or empty list keeps the existing ones.
                this.listeners.put(uuid, listenersList);
            }
            scheduler.scheduleJob(jobDetail,trigger);
            // Called on every submit so triggers fire even if the scheduler had not been started
            // yet.
            scheduler.start();
            logger.debug("Successfully schdule task " + task.getClass() + " with uuid:" + uuid);
            return uuid;
        } catch (SchedulerException e) {
            logger.error("schdule task {} error: {}", uuid, e.getMessage());
            return null;
        }
    }

    /**
     * Same as submitTask but with ProxyMasterTask as the job and no existing-job check. A uuid
     * that is already scheduled reaches scheduleJob, which throws a SchedulerException, and null
     * is returned after the maps were already written.
     */
    @Override
    public String submitMasterTask(String uuid, String name, String crontime, Task task, List<TaskListener> listenersList) {
        try {
            JobKey jobKey = new JobKey(uuid, uuid);
            JobDetail jobDetail = JobBuilder.newJob(ProxyMasterTask.class).withIdentity(jobKey).build();
            jobDetail.getJobDataMap().put("uuid", uuid);
            jobDetail.getJobDataMap().put("task", task);
            jobDetail.getJobDataMap().put("sm", this);
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(uuid, uuid)
                    .startNow()
                    .withSchedule(CronScheduleBuilder.cronSchedule(crontime))
                    .build();
            this.tasks.put(uuid, jobKey);
            if (null != listenersList && listenersList.size()>0) {
                this.listeners.put(uuid, listenersList);
            }
            scheduler.scheduleJob(jobDetail,trigger);
            scheduler.start();
            logger.debug("Successfully schdule task " + task.getClass() + " with uuid:" + uuid);
            return uuid;
        } catch (SchedulerException e) {
            logger.error("schdule task {} error: {}", uuid, e.getMessage());
            return null;
        }
    }


    /**
     * Quartz creates a new instance of this job for each firing, so it keeps no state. It reads
     * uuid, task and sm back from the job data map where submitTask put them.
     */
    public static class ProxyTask implements Job {
        private Logger logger = LoggerFactory.getLogger(ProxyTask.class);

        @Override
        public void execute(JobExecutionContext jobExecutionContext) {
            JobDataMap datamap = jobExecutionContext.getJobDetail().getJobDataMap();
            String uuid = datamap.getString("uuid");
            Task task = (Task) datamap.get("task");
            ScheduleService sm = (ScheduleService)datamap.get("sm");
            TaskResult taskResult = null;
            // Any exception from the task becomes a failed TaskResult carrying its message, so
            // listeners are notified on every firing, success or not.
            try {
                taskResult = task.run();
            } catch(Exception e) {
                e.printStackTrace();
                logger.error("fail to process {} with exception {}", task.getClass(), e.getMessage());
                taskResult = new TaskResult(false, e.getMessage());
            }
            sm.notify(uuid, taskResult);
            logger.debug("complete exec process {} at {}", this.getClass(), new Date());
        }
    }
    public static class ProxyMasterTask implements Job {
        private Logger logger = LoggerFactory.getLogger(ProxyMasterTask.class);

        @Override
        public void execute(JobExecutionContext jobExecutionContext) {
            JobDataMap datamap = jobExecutionContext.getJobDetail().getJobDataMap();
            String uuid = datamap.getString("uuid");
            Task task = (Task) datamap.get("task");
            ScheduleService sm = (ScheduleService)datamap.get("sm");
            // Only the node that ZooKeeperHelper reports as master runs the task; other nodes
            // return early, and their listeners receive nothing for that firing.
            if (!ZooKeeperHelper.isMaster()) {
                logger.info("slave node need not run {} at {}", task.getClass(),  new Date());
                return;
            }
            TaskResult taskResult = null;
            try {
                taskResult = task.run();
            } catch(Exception e) {
                e.printStackTrace();
                logger.error("fail to process {} with exception {}", task.getClass(), e.getMessage());
                taskResult = new TaskResult(false, e.getMessage());
            }
            sm.notify(uuid, taskResult);
            logger.debug("complete exec process {} at {}", this.getClass(), new Date());
        }
    }


    /**
     * Spring Boot calls this once after startup. It schedules this service's own cleanup run under
     * a fresh random uuid at second 0 of every third minute, with no listeners.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        submitTask(UUID.randomUUID().toString(), "clean uuid task","0 */3 * * * ?",  this, null);
    }
}
