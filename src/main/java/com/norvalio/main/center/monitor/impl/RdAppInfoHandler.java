/*
 * Records remote desktop app sessions as log rows. Producers add RdAppInfo messages to the
 * concurrent queue that getRdappQueue returns. On its own thread, run drains that queue every two
 * seconds and applies each message to the open log for its user and app pair. START closes any
 * open log and creates a new one filled from user, group, app and server lookups, STOP closes the
 * open log, and HEARTBEAT refreshes its last time. After each non-empty batch, open logs that got
 * no message in it and have gone stale are closed.
 */
package com.norvalio.main.center.monitor.impl;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.monitor.RdAppLog;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.monitor.RdAppLogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * RemoteDesktop应用状态处理器
 *
 */
public class RdAppInfoHandler implements Runnable {

    /**
     * 日志对象
     */
    private Logger logger = LoggerFactory.getLogger(RdAppInfoHandler.class);
    /**
     * 应用信息队列
     */
    private Queue<MonitorService.RdAppInfo> rdappQueue = new ConcurrentLinkedQueue<>();
    /**
     * These managers are filled by Spring field injection, so the handler only works as an
     * instance created by the container.
     */
    @Autowired
    private RdAppLogManager rdAppLogManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Autowired
    private WiseServerManager wiseServerManager;

    /**
     * Lazy makes Spring inject a proxy here that resolves the UserManager bean on its first call,
     * not when this handler is built.
     */
    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;


    /**
     * Runs until the thread is interrupted: one pass every 2 seconds. Any other exception is
     * logged and the loop starts the next pass.
     */
    @Override
    public void run() {
        while (true) {
            try {
                //处理应用信息队列消息
                handlerRdAppInfos();
                // When handlerRdAppInfos throws anything other than InterruptedException, this
                // sleep is skipped, so the next pass starts at once.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that sleep cleared, so the thread's owner can still
                // see it, and then leaves the loop.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ex) {
                logger.error("处理应用信息队列消息失败", ex);
            }
        }
    }

    /**
     * 队列
     *
     * @return
     */
    public Queue<MonitorService.RdAppInfo> getRdappQueue() {
        return rdappQueue;
    }

    /**
     * 处理RemoteDesktop应用状态
     */
    private void handlerRdAppInfos() {

        // Drains the queue into a local batch, and poll returns null once the queue is empty. A
        // message offered while the drain runs may land in this batch or wait for the next pass.
        List<MonitorService.RdAppInfo> handleRdAppInfos = new ArrayList<>();

        MonitorService.RdAppInfo next = rdappQueue.poll();
        while (next != null) {
            handleRdAppInfos.add(next);
            next = rdappQueue.poll();
        }

        // An empty batch skips both the database load and the stale-log sweep.
        if (handleRdAppInfos.size() > 0) {


            // Loads all open logs, of every user, so that the sweep below also reaches users whose
            // client stopped sending.
            List<RdAppLog> rdAppLogs = rdAppLogManager.getByFilter("closed#EQUAL#false");
            Map<String, RdAppLog> rdAppLogMaps = new HashMap<>();
            for (RdAppLog rdAppLog : rdAppLogs) {
                // The key is userId + "_" + appId, for example "u1_a7". If two open logs share a
                // key, the later one in the list replaces the earlier, and this pass never touches
                // the earlier one.
                rdAppLogMaps.put(rdAppLog.getUserId() + "_" + rdAppLog.getAppId(), rdAppLog);
            }

            for (MonitorService.RdAppInfo rdAppInfo : handleRdAppInfos) {
                // Each message has its own try, so a failed lookup or save skips only that
                // message. Its map entry was already removed, so the sweep also skips that log in
                // this pass.
                try {
                RdAppLog rdAppLog = null;
                // The entry is removed once used, so a second message for the same user and app in
                // this batch finds no open log unless a START in this batch opened one. Entries left
                // afterwards are open logs that got no later message in this pass.
                if (rdAppLogMaps.containsKey(rdAppInfo.getUserId() + "_" + rdAppInfo.getAppId())) {
                    rdAppLog = rdAppLogMaps.get(rdAppInfo.getUserId() + "_" + rdAppInfo.getAppId());
                    rdAppLogMaps.remove(rdAppInfo.getUserId() + "_" + rdAppInfo.getAppId());
                }
                switch (rdAppInfo.getAction()) {
                    case START:
                        if (rdAppLog != null) {
                            // The replaced log is closed at its own last time rather than now, so
                            // its recorded duration ends at the last message it received.
                            rdAppLog.setCloseTime(rdAppLog.getLastTime());
                            rdAppLog.setClosed(true);
                            rdAppLog = rdAppLogManager.saveOrUpdate(rdAppLog);
                        }
                        RdAppLog newLog = new RdAppLog();
                        User user = userManager.getById(rdAppInfo.getUserId());
                        Group group = groupManager.getById(user.getGroupId());
                        RdApp rdApp = rdAppManager.getById(rdAppInfo.getAppId());
                        WiseServer wiseServer = wiseServerManager.getById(rdApp.getWiseServerId());
                        newLog.setUserId(rdAppInfo.getUserId());
                        newLog.setAlias(user.getAlias());
                        newLog.setGroupId(group.getId());
                        newLog.setGroupname(group.getName());
                        newLog.setConsole(rdAppInfo.getConsole());
                        newLog.setIpaddress(rdAppInfo.getIpaddress());
                        newLog.setAppId(rdApp.getId());
                        newLog.setAppName(rdApp.getName());
                        newLog.setWiseServerName(wiseServer.getName());
                        newLog.setStartTime(new Date());
                        newLog.setLastTime(new Date());
                        newLog.setCloseTime(null);
                        newLog.setUsername(user.getUsername());
                        newLog.setClosed(false);
                        newLog = rdAppLogManager.saveOrUpdate(newLog);
                        // Putting the new log back lets a later STOP or HEARTBEAT in this batch
                        // find it. The sweep then sees it with a last time of now and leaves it
                        // open.
                        rdAppLogMaps.put(rdAppInfo.getUserId() + "_" + rdAppInfo.getAppId(), newLog);
                        break;
                    case STOP:
                        if (rdAppLog != null) {
                            // STOP sets both the last time and the close time to now. A STOP with
                            // no open log for its key does nothing.
                            rdAppLog.setLastTime(new Date());
                            rdAppLog.setCloseTime(new Date());
                            rdAppLog.setClosed(true);
                            rdAppLog = rdAppLogManager.saveOrUpdate(rdAppLog);
                        }
                        break;
                    case HEARTBEAT:
                        if (rdAppLog != null) {
                            rdAppLog.setLastTime(new Date());
                            rdAppLog = rdAppLogManager.saveOrUpdate(rdAppLog);
                        }
                        break;
                }
                } catch (Exception ex) {
                    logger.error("处理应用信息队列消息失败", ex);
                }
            }
            //结束超过15分钟未更新的日志
            for (String key : rdAppLogMaps.keySet()) {
                // For example, a last heartbeat 16 minutes ago gives 960000 ms, which is more than
                // 900000, so the log is closed. A heartbeat 14 minutes ago gives 840000, so the
                // log stays open.
                RdAppLog rdAppLog = rdAppLogMaps.get(key);
                // 15 * 60 * 1000 = 900000 ms. The close time is set to the last heartbeat, not to
                // now. This sweep runs only when the batch was non-empty, and covers all open logs.
                if (System.currentTimeMillis() - rdAppLog.getLastTime().getTime() > 15 * 60 * 1000) {
                    rdAppLog.setCloseTime(rdAppLog.getLastTime());
                    rdAppLog.setClosed(true);
                    rdAppLog = rdAppLogManager.saveOrUpdate(rdAppLog);
                }
            }
        }

    }
}
