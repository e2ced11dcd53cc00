/*
 * Answers a server client's ping, records the server as online and keeps its socket registered
 * under its uuid. The pong goes out first. Then each OnlineServer row with that uuid gets its
 * online stamp, and the ping is forwarded to the admins tied to that row's order. Last, the uuid's
 * entry in OnlineService.onlineClients is created or refreshed; DeployHandler checks this entry
 * before accepting reports.
 */
package com.norvalio.main.center.online.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.online.OnlineAdmin;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.center.online.OnlineMessage;
import com.norvalio.main.center.online.OnlineService;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.online.OnlineAdminManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.socket.WebSocketSession;

public class PingHandler implements Runnable {

    private ObjectMapper objectMapper = new ObjectMapper();
    private String message;
    private WebSocketSession session;

    public PingHandler(String message, WebSocketSession session) {
        this.message = message;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            OnlineServerManager onlineServerManager = SpringContextHelper.getBean(OnlineServerManager.class);
            OnlineAdminManager onlineAdminManager = SpringContextHelper.getBean(OnlineAdminManager.class);
            UserManager userManager = SpringContextHelper.getBean(UserManager.class);
            // A malformed message throws here, before the pong, so the client gets no reply.
            OnlineMessage.PingMsg pingMsg = objectMapper.readValue(message, OnlineMessage.PingMsg.class);

            // The pong payload's body is itself a JSON string holding the uuid, so that part is
            // serialized twice.
            OnlineMessage.OnlinePayload response = new OnlineMessage.OnlinePayload("pong", objectMapper.writeValueAsString(new OnlineMessage.PongMsg(pingMsg.getUuid())));

            OnlineService.sendOnlineClientMessage(session, objectMapper.writeValueAsString(response));

            List<OnlineServer> onlineServers = onlineServerManager.getByFilter("serverUuid#EQUAL#" + pingMsg.getUuid());
            for (OnlineServer server : onlineServers) {
                // online holds the time of the latest ping in epoch milliseconds.
                server.setOnline(System.currentTimeMillis());
                onlineServerManager.saveOrUpdate(server);
                List<OnlineAdmin> onlineAdmins = onlineAdminManager.getByFilter("orderId#EQUAL#" + server.getOrderId());
                for (OnlineAdmin admin : onlineAdmins) {
                    List<User> matchedUsers = userManager.getByFilter("username#EQUAL#" + admin.getUsername());
                    if (matchedUsers.isEmpty())
                        continue;
                    User adminUser = matchedUsers.get(0);
                    List<User> reportUsers = new ArrayList<>();
                    reportUsers.add(adminUser);
                    MessageBuilder.MESSAGE("online_update_ping", pingMsg).report(reportUsers);
                }
            }


            if (!OnlineService.onlineClients.containsKey(pingMsg.getUuid())) {
                // A first ping sets both tick and sync time to now, so the first daily fetch comes
                // 24 hours later unless a finished deploy report triggers one sooner.
                OnlineService.SessionState sessionState = new OnlineService.SessionState(System.currentTimeMillis(), System.currentTimeMillis(), session.getId(), session);
                OnlineService.onlineClients.put(pingMsg.getUuid(), sessionState);
            } else {
                OnlineService.SessionState sessionState = OnlineService.onlineClients.get(pingMsg.getUuid());
                // ask the client to refetch once a day
                if (System.currentTimeMillis() - sessionState.getSyncTime() >= 86400000L) {
                    OnlineMessage.OnlinePayload refetch = new OnlineMessage.OnlinePayload("fetch", "");
                    OnlineService.sendOnlineClientMessage(session, objectMapper.writeValueAsString(refetch));
                    sessionState.setSyncTime(System.currentTimeMillis());
                }
                sessionState.setTickTime(System.currentTimeMillis());
                // Storing the current socket lets a reconnected client's later deploy reports pass
                // DeployHandler's session check; the put stores the same object that is already in
                // the map.
                sessionState.setSession(session);
                OnlineService.onlineClients.put(pingMsg.getUuid(), sessionState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
