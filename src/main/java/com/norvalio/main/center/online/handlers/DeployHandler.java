/*
 * Handles one deploy progress report from a connected server client, run as a Runnable with the
 * raw JSON text and the socket it arrived on. It accepts the report only from the session that
 * PingHandler registered for the same uuid in OnlineService.onlineClients. It then forwards the
 * report to every admin user tied to that server's orders, and copies per-user and per-VM status,
 * percent and message into the stored OnlineUser and OnlineVm rows. When every reported user is at
 * 100 percent, it asks the client for a fresh fetch and stamps the session's sync time, which also
 * postpones PingHandler's daily refetch.
 */
package com.norvalio.main.center.online.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.center.online.OnlineMessage;
import com.norvalio.main.center.online.OnlineService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.socket.WebSocketSession;

public class DeployHandler implements Runnable {

    /**
     * Each handler builds its own mapper, used both to parse the incoming message and to serialize
     * the fetch reply.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Raw JSON text of the deploy message and the socket it came in on; both are fixed at
     * construction and read in run.
     */
    private String message;
    private WebSocketSession session;

    public DeployHandler(String message, WebSocketSession session) {
        this.message = message;
        this.session = session;
    }

    @Override
    public void run() {

        try {
            // Managers are pulled from the Spring context on each run because this object is
            // created with new, not injected.
            OnlineUserManager onlineUserManager = SpringContextHelper.getBean(OnlineUserManager.class);
            OnlineVmManager onlineVmManager = SpringContextHelper.getBean(OnlineVmManager.class);
            OnlineServerManager onlineServerManager = SpringContextHelper.getBean(OnlineServerManager.class);
            OnlineAdminManager onlineAdminManager = SpringContextHelper.getBean(OnlineAdminManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);

            // A parse failure throws into the catch below, so nothing is reported or saved.
            OnlineMessage.DeployMsg deployMsg = objectMapper.readValue(message, OnlineMessage.DeployMsg.class);
            // only the session that pinged as this server reports its deployment
            OnlineService.SessionState boundState = OnlineService.onlineClients.get(deployMsg.getUuid());
            // A uuid with no registered session, or one whose registered socket id differs from
            // this socket's id (for example after the client pinged from a new socket), ends the
            // run without a reply.
            if (boundState == null || !session.getId().equals(boundState.getSession().getId()))
                return;
            List<OnlineServer> onlineServers = onlineServerManager.getByFilter("serverUuid#EQUAL#" + deployMsg.getUuid());
            for (OnlineServer server : onlineServers) {
                // Admins are found for the order of each matching server row; an admin whose
                // username has no User row is skipped, and if several users match, only the first
                // is used.
                List<OnlineAdmin> onlineAdmins = onlineAdminManager.getByFilter("orderId#EQUAL#" + server.getOrderId());
                for (OnlineAdmin admin : onlineAdmins) {
                    List<User> matchedUsers = userManager.getByFilter("username#EQUAL#" + admin.getUsername());
                    if (matchedUsers.isEmpty())
                        continue;
                    User adminUser = matchedUsers.get(0);
                    List<User> reportUsers = new ArrayList<>();
                    reportUsers.add(adminUser);
                    // The whole deploy message is sent separately to each admin, so an admin
                    // listed on two orders receives it twice.
                    MessageBuilder.MESSAGE("online_update_deploy", deployMsg).report(reportUsers);
                }
            }

            // These ids bound the updates below: a reported user whose onlineServerId is not among
            // them is ignored.
            List<String> serverIds = onlineServers.stream().map(OnlineServer::getId).collect(Collectors.toList());
            // Stays true only if every reported user has percent 100. The check runs before the
            // ownership checks, so users skipped below still count, and an empty users list leaves
            // it true. For example, percents 100 and 40 give false.
            boolean deployFinished = true;
            List<OnlineMessage.DeployUser> deployUsers = deployMsg.getUsers();
            for (OnlineMessage.DeployUser deployUser : deployUsers) {

                if (deployUser.getPercent() != 100)
                    deployFinished = false;

                OnlineUser onlineUser = onlineUserManager.getById(deployUser.getUserId());
                if (onlineUser == null || !serverIds.contains(onlineUser.getOnlineServerId()))
                    continue;

                List<OnlineMessage.DeployVm> deployVms = deployUser.getVms();
                for (OnlineMessage.DeployVm deployVm : deployVms) {
                    // VMs that are missing or owned by a different online user are skipped.
                    OnlineVm onlineVm = onlineVmManager.getById(deployVm.getVmId());
                    if (onlineVm == null || !onlineUser.getId().equals(onlineVm.getOnlineUserId()))
                        continue;
                    // All four listed actions copy status, percent and message the same way; any
                    // other action changes nothing, yet the VM is still saved.
                    switch (deployVm.getAction()) {
                        case "create":
                        case "update":
                        case "maintain":
                            onlineVm.setDeployState(deployVm.getStatus());
                            onlineVm.setDeployPercent(deployVm.getPercent());
                            onlineVm.setDeployMsg(deployVm.getMsg());
                            break;
                        case "delete":
                            onlineVm.setDeployState(deployVm.getStatus());
                            onlineVm.setDeployPercent(deployVm.getPercent());
                            onlineVm.setDeployMsg(deployVm.getMsg());
                            break;
                    }
                    onlineVm = onlineVmManager.saveOrUpdate(onlineVm);
                }

                // As with VMs, an action outside the four listed leaves the user's fields as they
                // were, and the row is saved anyway.
                switch (deployUser.getAction()) {
                    case "create":
                    case "update":
                    case "maintain":
                        onlineUser.setDeployState(deployUser.getStatus());
                        onlineUser.setDeployPercent(deployUser.getPercent());
                        onlineUser.setDeployMsg(deployUser.getMsg());
                        break;
                    case "delete":
                        onlineUser.setDeployState(deployUser.getStatus());
                        onlineUser.setDeployPercent(deployUser.getPercent());
                        onlineUser.setDeployMsg(deployUser.getMsg());
                        break;
                }

                onlineUser = onlineUserManager.saveOrUpdate(onlineUser);
            }

            // Re-reads the session entry by uuid and sends the fetch on this socket; resetting
            // syncTime here keeps PingHandler from sending another fetch within the next 24 hours.
            if (deployFinished) {
                OnlineService.SessionState sessionState = OnlineService.onlineClients.get(deployMsg.getUuid());
                OnlineMessage.OnlinePayload refetch = new OnlineMessage.OnlinePayload("fetch", "");
                OnlineService.sendOnlineClientMessage(session, objectMapper.writeValueAsString(refetch));
                sessionState.setSyncTime(System.currentTimeMillis());
            }


        } catch (Exception e) {
            // Any failure, including a parse error or a null list, is only printed; rows saved
            // before it stay saved.
            e.printStackTrace();
        }
    }
}
