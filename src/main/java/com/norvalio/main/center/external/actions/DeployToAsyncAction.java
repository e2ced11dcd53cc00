/*
 * Transition action that pushes the order's account users to a set of servers and reports the
 * outcome. runAction reads server ids from the extra message header and resolves the account to
 * one user or to the users of a group. It hands the servers and users to syncSingleUser, which
 * runs one SingleAsyncRunnable per server on a pool of at most ten threads and waits on a latch
 * for all of them. Only successful results are written to the shared map, so runAction treats a
 * server whose id is absent as failed. It then emails the deployer, with the deploy-admin role's
 * addresses in cc, and posts the same summary as an in-app message to the synced users.
 */
package com.norvalio.main.center.external.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.center.infrastructure.InfrastructureService;
import com.norvalio.main.center.infrastructure.WiseOSContext;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.service.EmailTemplate;
import com.norvalio.main.utils.CloudUtils;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.statemachine.StateContext;

public class DeployToAsyncAction extends BaseAction {

    private Logger logger = LoggerFactory.getLogger(DeployToAsyncAction.class);

    @Override
    public void runAction(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);

        // 待同步的服务器ID，多个以分号分隔
        String wiseServerIds = (String) context.getMessageHeader("extra");
        // A missing or empty extra header skips syncing and all notices from this method.
        if (wiseServerIds != null && !wiseServerIds.isEmpty()) {
            List<String> wiseServerArr = new ArrayList<>();
            // Example: "a;b" splits into [a, b], while a value with no semicolon becomes a
            // single-element list.
            if (wiseServerIds.indexOf(";") > -1) {
                wiseServerArr = Arrays.asList(wiseServerIds.split(";"));
            } else {
                wiseServerArr.add(wiseServerIds);
            }


            // 获取用户账号
            User orderUser = userManager.getById(order.getAccount());

            ArrayList<User> users = new ArrayList<>();
            if (orderUser != null) {
                users.add(orderUser);
            } else {
                List<User> usersInGroup = userManager.getByFilter("groupId#EQUAL#" + order.getAccount());
                users.addAll(usersInGroup);
            }

            // Ids with no matching server are dropped, so this list can be shorter than the ids
            // given, or empty.
            List<WiseServer> wiseServers = wiseServerArr.stream().map(serverId -> wiseServerManager.getById(serverId)).filter(server -> server != null).collect(Collectors.toList());

            ConcurrentHashMap<String, WiseOSContext.SyncResult> resultConcurrentHashMap = syncSingleUser(wiseServers, users);

            Integer i = 0;
            String asyncMessage = "";
            // Builds one success or failure sentence per server, in list order. A server counts as
            // a success only if its id is in the result map with a successful result.
            for (WiseServer server : wiseServers) {
                // 同步失败的服务器不会写入结果
                WiseOSContext.SyncResult syncResult = resultConcurrentHashMap.get(server.getId());
                if (syncResult != null && syncResult.isSuccess()) {
                    ++i;
                    asyncMessage = asyncMessage + server.getName() + "同步成功！";
                } else {
                    asyncMessage = asyncMessage + server.getName() + "同步失败！";
                }
            }
            User target = null;

            target = userManager.getById(businessFlow.getDeployer());

            List<User> deployAdmins = CloudUtils.getUsersWithRole("运维经理");
            Set<String> closeCcMailes = deployAdmins.stream().map(admin -> admin.getEmail()).collect(Collectors.toSet());
            // The deployer gets the summary by email, with the address of every deploy-admin role
            // holder in cc.
            EmailTemplate.sendAsyncrNotify(target, closeCcMailes, null, null, asyncMessage);

            MessageBuilder.MESSAGE("async_notify").setTitleFormat().setMessageFormat(asyncMessage).report(users);
        }
    }

    /**
     * Syncs the users to each server in parallel and blocks until every server task has counted
     * down. The map holds only servers that synced successfully, and is empty if setup or waiting
     * throws.
     */
    public ConcurrentHashMap<String, WiseOSContext.SyncResult> syncSingleUser(List<WiseServer> wiseServers, List<User> users) {
        logger.info("正在单个同步环境中...");
        ExecutorService executorService = null;
        try {
            // One count per server. Each runnable counts down in its finally block, so await
            // returns even when a sync throws.
            CountDownLatch latch = new CountDownLatch(wiseServers.size());
            InfrastructureService infrastructureService = SpringContextHelper.getBean(InfrastructureService.class);
            ConcurrentHashMap<String, WiseOSContext.SyncResult> result = new ConcurrentHashMap<>();
            // The pool is capped at ten threads, so 25 servers run on 10 threads. With no servers,
            // newFixedThreadPool(0) throws and the catch returns an empty map.
            executorService = Executors.newFixedThreadPool(wiseServers.size() > 10 ? 10 : wiseServers.size());
            for (int i = 0; i < wiseServers.size(); ++i) {
                SingleAsyncRunnable runnable = new SingleAsyncRunnable(latch, result, wiseServers.get(i), users);
                executorService.submit(runnable);
            }

            latch.await();
            executorService.shutdown();

            logger.info("单个同步环境完成");
            return result;
        } catch (Exception e) {
            logger.error("单个同步环境异常", e);
            return new ConcurrentHashMap<>();
        } finally {
            if (executorService != null) {
                executorService.shutdown();
            }
        }
    }

    /**
     * Syncs the users to one server and records the result under the server's id, but only when
     * the sync succeeds.
     */
    public static class SingleAsyncRunnable implements Runnable {
        private Logger logger = LoggerFactory.getLogger(SingleAsyncRunnable.class);
        /**
         * Field initializers run before the constructor body, so this is already set when the
         * constructor fetches the WiseOSContext. Both lookups therefore run on the thread that
         * builds the runnable, not on the pool thread.
         */
        InfrastructureService infrastructureService = SpringContextHelper.getBean(InfrastructureService.class);
        private CountDownLatch latch;
        private WiseServer server;
        private List<User> users;
        private WiseOSContext wiseOSContext;
        private ConcurrentHashMap<String, WiseOSContext.SyncResult> result;

        public SingleAsyncRunnable(CountDownLatch latch, ConcurrentHashMap<String, WiseOSContext.SyncResult> result, WiseServer server, List<User> users) {
            this.latch = latch;
            this.result = result;
            this.server = server;
            this.users = users;
            wiseOSContext = infrastructureService.getWiseOSContext();
        }

        @Override
        public void run() {
            try {
                logger.info("单个环境同步：正在同步环境 {} ", server.getName());
                // If this throws, the put is skipped. Under submit the exception is kept in the
                // returned Future, which the caller does not keep, so nothing logs it.
                WiseOSContext.SyncResult syncResult = wiseOSContext.syncSingleUser(server, users);
                if (syncResult.isSuccess()) {
                    logger.info("单个环境同步：环境 {} 同步成功！", server.getName());
                    result.put(server.getId(), syncResult);
                } else {
                    logger.error("单个环境同步：环境 {} 同步失败！", server.getName());
                }
            } finally {
                latch.countDown();
            }
        }
    }

    /**
     * Runs a full sync of one server, looked up by id when run() executes. A missing server is
     * skipped, and any exception is printed to standard error.
     */
    public static class SyncRunnable implements Runnable {

        private String wiseServerId;

        @Override
        public void run() {
            try {
                InfrastructureService infrastructureService = SpringContextHelper.getBean(InfrastructureService.class);
                WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);

                WiseServer server = wiseServerManager.getById(wiseServerId);

                if (server != null) {
                    infrastructureService.getWiseOSContext().syncWiseServer(server);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public SyncRunnable(String wiseServerId) {
            this.wiseServerId = wiseServerId;
        }
    }

    /**
     * Only the deployer is addressed; no cc.
     */
    @Override
    public ReportUsers getWorkUsers(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);

        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        User target = null;

        target = userManager.getById(businessFlow.getDeployer());

        List<User> toUsers = new ArrayList<>();
        toUsers.add(target);

        return new BaseAction.ReportUsers(toUsers, new ArrayList<>(), new ArrayList<>());
    }
}
