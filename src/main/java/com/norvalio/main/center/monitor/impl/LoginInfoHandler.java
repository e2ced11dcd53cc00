/*
 * Turns login start, stop and heartbeat events into login log rows. Producers add events to the
 * concurrent queue returned by getLoginQueue(), and run() drains and handles a batch about every 2
 * seconds until its thread is interrupted. For each batch, every open login log is loaded and
 * grouped by user id, and that map serves as shared state while the events are walked in order. A
 * START closes the user's open log and writes a new open one, a STOP closes it and writes a
 * separate closed STOP row, and a HEARTBEAT refreshes lastTime. A final sweep closes the open logs
 * left in the map that have been idle too long.
 */
package com.norvalio.main.center.monitor.impl;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.monitor.LoginLog;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.monitor.LoginLogManager;
import com.norvalio.main.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class LoginInfoHandler implements Runnable{

    private Logger logger = LoggerFactory.getLogger(LoginInfoHandler.class);

    /**
     * A ConcurrentLinkedQueue lets producer threads offer events while the loop thread polls,
     * without locking.
     */
    private Queue<MonitorService.LoginInfo> loginQueue = new ConcurrentLinkedQueue<>();

    @Autowired
    private LoginLogManager loginLogManager;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;

    public Queue<MonitorService.LoginInfo> getLoginQueue() {
        return loginQueue;
    }

    @Override
    public void run() {
        while (true){
            try {
                handlerLoginInfos();
                Thread.sleep(2000L);
            }catch (InterruptedException e){
                // The interrupt flag is restored before returning, so the thread's owner can still
                // see it. This is the only way the loop ends.
                Thread.currentThread().interrupt();
                return;
            }catch (Exception e){
                // errors are logged so the polling loop keeps running
                logger.error("login info handling failed", e);
            }
        }
    }

    private void handlerLoginInfos() {
        List<MonitorService.LoginInfo> handleLoginInfos = new ArrayList<>();
        MonitorService.LoginInfo next = loginQueue.poll();
        while (next != null) {
            handleLoginInfos.add(next);
            next = loginQueue.poll();
        }
        if (handleLoginInfos.size() > 0) {

            // All open logs are loaded, not only those of this batch's users. So the closing sweep
            // also covers users who sent no event in this batch.
            List<LoginLog> loginLogs = loginLogManager.getByFilter("closed#EQUAL#false");
            Map<String, List<LoginLog>> loginLogMaps = loginLogs.stream().collect(Collectors.groupingBy(LoginLog::getUserId));
            for (MonitorService.LoginInfo loginInfo : handleLoginInfos) {
                LoginLog loginLog = null;
                try {
                if (loginLogMaps.containsKey(loginInfo.getUserId())) {
                    // Only the first open log of each user is used. Removing the user's entry
                    // means any further open logs of that user are neither updated nor swept
                    // during this batch.
                    loginLog = loginLogMaps.get(loginInfo.getUserId()).get(0);
                    // The user is removed here; a START or HEARTBEAT puts the still-open log back
                    // so later events for that user in this batch see it.
                    loginLogMaps.remove(loginInfo.getUserId());
                }
                // The user and group are loaded for every action, heartbeats included. A failure
                // here is caught by the per-event handler and skips only this event.
                User user = userManager.getById(loginInfo.getUserId());
                Group group = groupManager.getById(user.getGroupId());
                switch (loginInfo.getAction()) {
                    case START: {

                        if (loginLog != null) {
                            // The replaced log's logout time is its last heartbeat, so the idle
                            // gap before the new login is not counted.
                            loginLog.setLogoutTime(loginLog.getLastTime());
                            loginLog.setClosed(true);
                            loginLog.setAction(loginLog.getAction());
                            loginLog.setSuccess(loginInfo.isSuccess());
                            // The description is a fixed prefix, then the username, then the
                            // current time as yyyy-MM-dd HH:mm:ss, then the event's own text. The
                            // closed row also takes the new event's success flag.
                            loginLog.setDescri("用户：" + user.getUsername() + "于" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + loginInfo.getDescri());
                            loginLog = loginLogManager.saveOrUpdate(loginLog);
                        }

                        LoginLog newLog = new LoginLog();
                        newLog.setUserId(loginInfo.getUserId());
                        newLog.setAlias(user.getAlias());
                        newLog.setGroupId(group.getId());
                        newLog.setGroupname(group.getName());
                        newLog.setConsole(loginInfo.getConsole());
                        newLog.setIpaddress(loginInfo.getIpaddress());
                        newLog.setLoginTime(new Date());
                        newLog.setLastTime(new Date());
                        newLog.setLogoutTime(null);
                        newLog.setUsername(user.getUsername());
                        newLog.setAction(MonitorService.Action.START.toString());
                        newLog.setSuccess(loginInfo.isSuccess());
                        newLog.setDescri("用户：" + user.getUsername() + "于" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + loginInfo.getDescri());
                        newLog.setClosed(false);
                        newLog = loginLogManager.saveOrUpdate(newLog);
                        // The map is read only through get(0), so an immutable one-element list is
                        // enough to hold the current open log.
                        loginLogMaps.put(loginInfo.getUserId(), Collections.singletonList(newLog));
                        break;
                    }
                    case STOP: {
                        if (loginLog != null) {
                            loginLog.setLogoutTime(loginLog.getLastTime());
                            loginLog.setClosed(true);
                            loginLog.setAction(loginLog.getAction());
                            loginLog.setSuccess(loginInfo.isSuccess());
                            loginLog.setDescri("用户：" + user.getUsername() + "于" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") +  loginInfo.getDescri());
                            loginLog = loginLogManager.saveOrUpdate(loginLog);
                        }

                        // A closed STOP row is written for every stop event, even when no open log
                        // was found, so each logout is recorded. The row has no login time.
                        LoginLog newLogoutLog = new LoginLog();
                        newLogoutLog.setUserId(loginInfo.getUserId());
                        newLogoutLog.setUsername(user.getUsername());
                        newLogoutLog.setAlias(user.getAlias());
                        newLogoutLog.setGroupId(group.getId());
                        newLogoutLog.setGroupname(group.getName());
                        newLogoutLog.setConsole(loginInfo.getConsole());
                        newLogoutLog.setIpaddress(loginInfo.getIpaddress());
                        newLogoutLog.setLastTime(new Date());
                        newLogoutLog.setLogoutTime(new Date());
                        newLogoutLog.setAction(MonitorService.Action.STOP.toString());
                        newLogoutLog.setSuccess(loginInfo.isSuccess());
                        newLogoutLog.setDescri("用户：" + user.getUsername() + "于" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + loginInfo.getDescri());
                        newLogoutLog.setClosed(true);
                        newLogoutLog = loginLogManager.saveOrUpdate(newLogoutLog);
                        break;
                    }
                    case HEARTBEAT: {
                        // A heartbeat with no open log is ignored, and no log is created for it.
                        if (loginLog!=null){
                            loginLog.setLastTime(new Date());
                            loginLog = loginLogManager.saveOrUpdate(loginLog);
                            loginLogMaps.put(loginInfo.getUserId(), Collections.singletonList(loginLog));
                        }
                        break;
                    }
                }
                } catch (Exception e) {
                    logger.error("login event handling failed for user " + loginInfo.getUserId(), e);
                }
            }
            // Entries left are open logs of users with no event in this batch, plus logs just
            // opened or refreshed, which cannot pass the limit. A log whose last heartbeat was 16
            // minutes ago is past the 900000 ms limit and gets closed with its last time as the
            // logout time.
            for (String key : loginLogMaps.keySet()){
                LoginLog loginLog = loginLogMaps.get(key).get(0);
                if ((System.currentTimeMillis() - loginLog.getLastTime().getTime()) > 15 * 60 * 1000){
                    loginLog.setLogoutTime(loginLog.getLastTime());
                    loginLog.setClosed(true);
                    loginLog = loginLogManager.saveOrUpdate(loginLog);
                }
            }
        }
    }

}
