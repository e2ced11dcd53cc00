/*
 * Turns desktop start, stop and heartbeat events into desktop session logs that are opened,
 * refreshed and closed. Producers add events to the concurrent queue returned by
 * getDesktopQueue(), and run() loops forever, draining and handling one batch about every 2
 * seconds. For each batch, the open logs of the batch's users are loaded once and indexed by
 * "userId_desktopId". Events then update that index in order, so later events for the same key see
 * the results of earlier ones. After the events, a sweep closes the idle logs left in the index.
 */
package com.norvalio.main.center.monitor.impl;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.monitor.DesktopLog;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.monitor.DesktopLogManager;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class DesktopInfoHandler implements Runnable {

    private Logger logger = LoggerFactory.getLogger(DesktopInfoHandler.class);

    /**
     * A ConcurrentLinkedQueue lets producer threads offer events while the loop thread polls,
     * without locking.
     */
    private Queue<MonitorService.DesktopInfo> desktopQueue = new ConcurrentLinkedQueue<>();

    @Autowired
    private DesktopLogManager desktopLogManager;
    @Autowired
    private PhysicsServerManager physicsServerManager;
    @Autowired
    private VirtualMachineManager virtualMachineManager;
    @Autowired
    private WiseServerManager wiseServerManager;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;

    @Override
    public void run() {
        // Any exception, including an InterruptedException from the sleep, is caught by the
        // handler below and logged, so interruption does not end this loop.
        while (true){
            try {
                handlerDesktopInfos();
                // The 2 s pause between batches means a queued event waits up to about 2 s plus
                // the handling time of the batch ahead of it.
                Thread.sleep(2000L);
            }catch (Exception e){
                // errors are logged so the polling loop keeps running
                logger.error("Failed to handle desktop infos", e);
            }
        }
    }

    public Queue<MonitorService.DesktopInfo> getDesktopQueue() {
        return desktopQueue;
    }

    private void handlerDesktopInfos() {
        List<MonitorService.DesktopInfo> handleDesktopInfos = new ArrayList<>();
        MonitorService.DesktopInfo next = desktopQueue.poll();
        while (next != null) {
            handleDesktopInfos.add(next);
            next = desktopQueue.poll();
        }
        if (handleDesktopInfos.size() > 0) {

            // Only open logs of users who appear in this batch are loaded. Their ids are joined by
            // StringUtil.join into an IN clause and combined through "_&_" with the
            // closed-is-false condition.
            List<DesktopLog> desktopLogs = desktopLogManager.getByFilter("userId#IN#" + StringUtil.join(handleDesktopInfos.stream().map(info -> info.getUserId()).collect(Collectors.toList())) + "_&_closed#EQUAL#false");
            Map<String, DesktopLog> desktopLogMaps = new HashMap<>();
            for (DesktopLog desktopLog : desktopLogs) {
                // The key joins the user and desktop ids, so user "u1" on desktop "d9" becomes
                // "u1_d9". If two open logs share a key, the one put last wins.
                desktopLogMaps.put(desktopLog.getUserId() + "_" +desktopLog.getDesktopId() , desktopLog);
            }
            for (MonitorService.DesktopInfo desktopInfo : handleDesktopInfos) {
                // The per-event try means one failing event, such as a lookup that fails, is
                // logged and skips only that event, not the rest of the batch.
                try {
                DesktopLog desktopLog = null;
                if (desktopLogMaps.containsKey(desktopInfo.getUserId() + "_" +desktopInfo.getDesktopId())){
                    desktopLog = desktopLogMaps.get(desktopInfo.getUserId() + "_" +desktopInfo.getDesktopId());
                    // The matched log is removed from the map. A start or heartbeat puts the
                    // current open log back, so later events for the same key in this batch find it.
                    desktopLogMaps.remove(desktopInfo.getUserId() + "_" +desktopInfo.getDesktopId());
                }
                // Action values not listed below fall through the switch and change nothing.
                switch (desktopInfo.getAction()) {
                    case START:{

                        if (desktopLog != null){
                            // The replaced log is closed at its last heartbeat time rather than
                            // now, so the idle gap before the new start is not counted as use.
                            desktopLog.setCloseTime(desktopLog.getLastTime());
                            desktopLog.setClosed(true);
                            desktopLog = desktopLogManager.saveOrUpdate(desktopLog);
                        }

                        DesktopLog newLog = new DesktopLog();
                        User user = userManager.getById(desktopInfo.getUserId());
                        Group group = groupManager.getById(user.getGroupId());
                        newLog.setUserId(desktopInfo.getUserId());
                        newLog.setAlias(user.getAlias());
                        newLog.setConsole(desktopInfo.getConsole());
                        newLog.setGroupId(group.getId());
                        newLog.setGroupname(group.getName());
                        newLog.setIpaddress(desktopInfo.getIpaddress());
                        newLog.setVirtualmachine(desktopInfo.getVirtual());
                        newLog.setDesktopId(desktopInfo.getDesktopId());
                        // The virtual flag picks the source table. A virtual machine supplies its
                        // name, and a physical server supplies its host name. Either one leads to
                        // its wise server's name.
                        if (desktopInfo.getVirtual()){
                            VirtualMachine virtualMachine = virtualMachineManager.getById(desktopInfo.getDesktopId());
                            WiseServer wiseServer = wiseServerManager.getById(virtualMachine.getWiseServerId());
                            newLog.setDesktopName(virtualMachine.getName());
                            newLog.setWiseServerName(wiseServer.getName());
                        }else {
                            PhysicsServer physicsServer = physicsServerManager.getById(desktopInfo.getDesktopId());
                            WiseServer wiseServer = wiseServerManager.getById(physicsServer.getWiseServerId());
                            newLog.setDesktopName(physicsServer.getHostName());
                            newLog.setWiseServerName(wiseServer.getName());
                        }
                        newLog.setStartTime(new Date());
                        newLog.setLastTime(new Date());
                        newLog.setCloseTime(null);
                        newLog.setUsername(user.getUsername());
                        newLog.setClosed(false);
                        newLog = desktopLogManager.saveOrUpdate(newLog);
                        // The new log goes back into the index so that a later heartbeat or stop
                        // for this key in the same batch acts on it, and the final sweep sees it.
                        desktopLogMaps.put(desktopInfo.getUserId() + "_" +desktopInfo.getDesktopId(), newLog);
                        break;
                    }
                    case STOP:{
                        // A stop with no open log does nothing. A closed log is not put back into
                        // the index, so the sweep leaves it alone.
                        if (desktopLog != null){
                            desktopLog.setLastTime(new Date());
                            desktopLog.setCloseTime(new Date());
                            desktopLog.setClosed(true);
                            desktopLog = desktopLogManager.saveOrUpdate(desktopLog);
                        }
                        break;
                    }
                    case HEARTBEAT:{
                        // A heartbeat with no open log is ignored, and no log is created for it.
                        if (desktopLog != null){
                            desktopLog.setLastTime(new Date());
                            desktopLog = desktopLogManager.saveOrUpdate(desktopLog);
                            desktopLogMaps.put(desktopInfo.getUserId() + "_" +desktopInfo.getDesktopId(), desktopLog);
                        }
                        break;
                    }
                }
                } catch (Exception e) {
                    logger.error("Failed to handle desktop info", e);
                }
            }
            // Sweeps the open logs of batch users still in the map. A log idle for
            // more than 15 * 60 * 1000 = 900000 ms is closed at its last heartbeat. Open logs of
            // users absent from the batch are not checked here.
            for (String key : desktopLogMaps.keySet()){
                // Keys touched by a start or heartbeat carry a lastTime of about now and cannot
                // pass the limit. So the logs this sweep can close are those of batch users on
                // desktops that had no event in this batch.
                DesktopLog desktopLog = desktopLogMaps.get(key);
                if ((System.currentTimeMillis() - desktopLog.getLastTime().getTime()) > 15 * 60 * 1000){
                    desktopLog.setCloseTime(desktopLog.getLastTime());
                    desktopLog.setClosed(true);
                    desktopLog = desktopLogManager.saveOrUpdate(desktopLog);
                }
            }
        }
    }
}
