/*
 * Keeps the connected-client table in step with client reports that arrive on the Hazelcast
 * distributed queue "connectclients". At startup Spring calls run(ApplicationArguments), which
 * binds the queue, and each Task run() then drains every report queued so far. For each report,
 * the user's existing rows are deleted and one fresh row is built from the user, the group and the
 * report. On a fixed cadence of calls, rows whose heartbeat is over a minute old are also purged.
 */
package com.norvalio.main.center.monitor.impl;

import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;
import com.norvalio.main.api.model.account.ConnectedClient;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.monitor.MonitorService;
import com.norvalio.main.module.account.ConnectedClientManager;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ConnectClientHandler implements ApplicationRunner, Task {

    private Logger logger = LoggerFactory.getLogger(ConnectClientHandler.class);

    /**
     * This stays null until run(ApplicationArguments) binds it, so that startup step must come
     * before the first Task run() polls it.
     */
    private IQueue<MonitorService.ClientInfo> clientQueue;

    @Autowired
    private ConnectedClientManager connectedClientManager;
    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private GroupManager groupManager;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    /**
     * Counts Task runs since the last stale-row purge, and drives the purge cadence in
     * handlerClientInfos.
     */
    private int counts = 0;

    @Override
    public TaskResult run() {
        handlerClientInfos();
        // Always reports success with an empty message. An exception from the handling propagates
        // to the caller instead of being turned into a failed result.
        return new TaskResult(true, "");
    }

    public IQueue<MonitorService.ClientInfo> getClientQueue() {
        return clientQueue;
    }

    private void handlerClientInfos(){

        // counts rises by one per call until it reaches 20, and the next call purges and resets
        // it. Starting from 0, calls 1 to 20 only increment and call 21 purges, so a purge runs
        // once every 21 calls.
        if (counts >= 20){
            counts = 0;
            List<ConnectedClient> allConnectedClients = connectedClientManager.findAll();
            List<ConnectedClient> removes = new ArrayList<>();
            for (ConnectedClient client : allConnectedClients){
                // Heartbeats are compared as epoch milliseconds. A client last heard from 70000 ms
                // ago exceeds the 60000 ms limit and is deleted.
                if ((System.currentTimeMillis() - client.getHeartBeat()) > 60000L){
                    removes.add(client);
                }
            }
            connectedClientManager.deleteAll(removes);
        }else {
            counts += 1;
        }

        List<MonitorService.ClientInfo> handleClientInfos = new ArrayList<>();
        // Drains the queue into a local list until poll returns null. Reports added while draining
        // are picked up in the same pass.
        MonitorService.ClientInfo next = clientQueue.poll();
        while (next != null) {
            handleClientInfos.add(next);
            next = clientQueue.poll();
        }
        logger.info("handleClientInfos 长度:{}",handleClientInfos.size());
        if (handleClientInfos.size() > 0) {

            for (MonitorService.ClientInfo clientInfo : handleClientInfos) {

                // Earlier rows for the user are deleted before the null-user check. A user who no
                // longer exists therefore loses their rows without a new one being written, and
                // when one batch holds several reports for a user, only the last report's row
                // remains.
                List<ConnectedClient> connectedClients = connectedClientManager.getByFilter("userId#EQUAL#" + clientInfo.getUserId());
                if (connectedClients.size() > 0){
                    connectedClientManager.deleteAll(connectedClients);
                }

                User user = userManager.getById(clientInfo.getUserId());
                if (user == null) {
                    continue; // user deleted since the report was queued
                }
                Group group = groupManager.getById(user.getGroupId());
                ConnectedClient client = new ConnectedClient();
                client.setUserId(user.getId());
                client.setUsername(user.getUsername());
                client.setGroupname(group.getName());
                client.setGroupId(user.getGroupId());
                client.setAlias(user.getAlias());
                client.setEmail(user.getEmail());
                // The client type comes from the report's console, and the heartbeat is the
                // report's own value rather than the handling time, which keeps the 60000 ms purge
                // test tied to when the client reported.
                client.setClientType(clientInfo.getConsole());
                client.setHeartBeat(clientInfo.getHeartBeat());
                client.setPhone(user.getPhone());
                client.setIpaddress(clientInfo.getIpaddress());
                connectedClientManager.saveOrUpdate(client);
            }
        }

    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Binds the shared queue by name, so every node that asks for "connectclients" uses the
        // same distributed queue.
        this.clientQueue = hazelcastInstance.getQueue("connectclients");
    }
}
