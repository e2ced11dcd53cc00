/*
 * Starts background syncs of servers when an order passes this step, and names the flow's deployer
 * as the next addressee. runAction reads semicolon-separated server ids from the "extra" message
 * header and starts one new thread per id, each running SyncRunnable; the step does not wait for
 * them. SyncRunnable loads the server by id and, when it exists, asks the infrastructure service's
 * context to sync it.
 */
package com.norvalio.main.center.external.actions;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.external.ExternalOrder;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.Events;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.center.infrastructure.InfrastructureService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.external.ExternalOrderManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.statemachine.StateContext;

public class OperationToAsyncAction extends BaseAction {
    /**
     * Runs on its own thread, so an exception during lookup or sync is printed there and never
     * reaches runAction's caller. An id with no server record is skipped without output.
     */
    public static class SyncRunnable implements Runnable {
        private String wiseServerId;

        @Override
        public void run() {
            try {
                InfrastructureService infrastructureService = SpringContextHelper.getBean(InfrastructureService.class);
                WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
                WiseServer server = wiseServerManager.getById(wiseServerId);
                if (server != null){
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

    @Override
    public void runAction(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        String wiseServerIds = (String) context.getMessageHeader("extra");
        if (wiseServerIds != null && !wiseServerIds.isEmpty()){
            List<String> wiseServerArr = new ArrayList<>();
            // Example: "a;b" starts two threads and "a" starts one. split drops trailing empty
            // pieces, so "a;" also starts one, but "a;;b" yields an empty id that is looked up
            // like any other.
            if (wiseServerIds.indexOf(";") > -1){
                wiseServerArr =  Arrays.asList(wiseServerIds.split(";"));
            } else {
                wiseServerArr.add(wiseServerIds);
            }

            for (String wiseServerId : wiseServerArr){
                // Each id gets a fresh thread that is neither pooled nor joined, so runAction
                // returns while the syncs may still be running.
                Thread thread = new Thread(new SyncRunnable(wiseServerId));
                thread.start();
            }
        }
    }

    @Override
    public ReportUsers getWorkUsers(StateContext<State, Events> context, BusinessFlow businessFlow, ExternalOrder order, User user, String message) {
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        ExternalOrderManager externalOrderManager = SpringContextHelper.getBean(ExternalOrderManager.class);

        User target = null;
        target = userManager.getById(businessFlow.getDeployer());

        List<User> toUsers = new ArrayList<>();
        toUsers.add(target);
        return new ReportUsers(toUsers, null, new ArrayList<>());
    }
}
