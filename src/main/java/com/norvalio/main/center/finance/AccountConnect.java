/*
 * Runs as a scheduled task that calls connect on five connectors: UserAppConnector,
 * UserAppServerConnector, UserCaeAppConnector, UserPhysicsServerConnector and UserVmConnector. The
 * list is filled once in the constructor and walked in that order on each run.
 */
package com.norvalio.main.center.finance;

import com.norvalio.main.api.model.billing.monitor.Connector;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.finance.connector.UserAppConnector;
import com.norvalio.main.center.finance.connector.UserAppServerConnector;
import com.norvalio.main.center.finance.connector.UserCaeAppConnector;
import com.norvalio.main.center.finance.connector.UserPhysicsServerConnector;
import com.norvalio.main.center.finance.connector.UserVmConnector;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AccountConnect implements Task {
    private List<Connector> connectors = new ArrayList<Connector>();

    public AccountConnect() {
        connectors.add(new UserAppConnector());
        connectors.add(new UserAppServerConnector());
        connectors.add(new UserCaeAppConnector());
        connectors.add(new UserPhysicsServerConnector());
        connectors.add(new UserVmConnector());
    }

    @Override
    public TaskResult run() {
        for (Connector connector : connectors) {
            connector.connect();
        }
        // Success is reported without condition once the loop ends; an exception from any connect
        // stops the loop and skips the connectors after it.
        return new TaskResult(true, "");
    }
}
