/*
 * Collects connection monitoring data and closes users' client windows. At startup it subscribes
 * to a Hazelcast reliable topic for close requests, starts the login-info consumer thread and
 * schedules two tasks: a connected-client check and a log collection. Login and client events only
 * pass through here into the handlers' queues. A close request fans out across the cluster and
 * ends at the sessions held in the shared monitorClients map. The scheduled run() pulls app,
 * desktop and VM connection logs since the stored fetch time, maps each remote user to a local
 * one, then upserts log rows and saves the new fetch time.
 */
package com.norvalio.main.center.monitor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;
import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.AccessMode;
import com.norvalio.main.api.model.common.GlobalState;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.monitor.DesktopLog;
import com.norvalio.main.api.model.monitor.RdAppLog;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.api.service.schedule.Task;
import com.norvalio.main.api.service.schedule.TaskResult;
import com.norvalio.main.center.monitor.impl.ConnectClientHandler;
import com.norvalio.main.center.monitor.impl.LoginInfoHandler;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.common.GlobalStateManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.module.monitor.DesktopLogManager;
import com.norvalio.main.module.monitor.RdAppLogManager;
import com.norvalio.main.module.resource.UserNorvaLioManager;
import com.norvalio.main.service.ScheduleService;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.WiseOSHelper;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * One bean fills three roles: Spring runs it at startup, Hazelcast calls it for topic messages,
 * and the scheduler calls its run() as a Task, so all three callbacks reach this same instance and
 * its fields.
 */
@Service
public class MonitorService implements ApplicationRunner, MessageListener<String>, Task {

    private Logger logger = LoggerFactory.getLogger(MonitorService.class);

    /**
     * Key of the GlobalState row whose value is the end of the last fetched log window, kept as
     * text in yyyy-MM-dd HH:mm:ss; run() reads it back as the next start time.
     */
    public static final String STATE_FETCH_TIME = "state_fetch_time";

    /**
     * Name of the reliable topic whose messages are bare user ids; every member that subscribed in
     * run(ApplicationArguments) receives each message.
     */
    public final static String CLOSE_MSG_TOPIC = "close";

    @Autowired
    private LoginInfoHandler loginInfoHandler;

    @Autowired
    private ConnectClientHandler connectClientHandler;

    @Autowired
    private ScheduleService scheduleService;

    /**
     * Stays null until run(ApplicationArguments) assigns it, so a call to closeUserWindows before
     * startup finishes throws NullPointerException.
     */
    private ITopic<String> closeChannel;


    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private WiseOSHelper wiseOSHelper;

    @Autowired
    private WiseServerManager wiseServerManager;

    @Autowired
    private RdAppManager rdAppManager;

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private UserNorvaLioManager userNorvaLioManager;

    @Autowired
    private RdAppLogManager rdAppLogManager;

    @Autowired
    private VirtualMachineManager virtualMachineManager;

    @Autowired
    private DesktopLogManager desktopLogManager;

    @Autowired
    private PhysicsServerManager physicsServerManager;


    @Autowired
    private GlobalStateManager globalStateManager;


    /**
     * Event kind carried by LoginInfo, RdAppInfo and DesktopInfo.
     */
    public enum Action {
        START, STOP, HEARTBEAT
    }

    /**
     * Mutable login event handed to LoginInfoHandler through commitLoginInfo; success and descri
     * record the outcome and its text, and the no-argument constructor with setters lets it be
     * filled field by field.
     */
    public static class LoginInfo {

        private String userId;
        private String console;
        private String ipaddress;
        private Action action;
        private boolean success;
        private String descri;




        public String getUserId() {
            return userId;
        }

        public String getConsole() {
            return console;
        }

        public String getIpaddress() {
            return ipaddress;
        }

        public Action getAction() {
            return action;
        }

        public boolean isSuccess() {
            return success;
        }


        public String getDescri() {
            return descri;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public void setIpaddress(String ipaddress) {
            this.ipaddress = ipaddress;
        }

        public void setAction(Action action) {
            this.action = action;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setDescri(String descri) {
            this.descri = descri;
        }

        public LoginInfo(String userId, String console, String ipaddress, Action action, boolean success, String descri) {
            this.userId = userId;
            this.console = console;
            this.ipaddress = ipaddress;
            this.action = action;
            this.success = success;
            this.descri = descri;
        }

        public LoginInfo() {
        }
    }

    /**
     * Serializable record of a remote app event, identified by appId, with the same user, console
     * and address fields as LoginInfo.
     */
    public static class RdAppInfo implements Serializable {
        private String userId;
        private String console;
        private String ipaddress;
        private String appId;
        private Action action;

        public String getUserId() {
            return userId;
        }

        public String getConsole() {
            return console;
        }

        public String getIpaddress() {
            return ipaddress;
        }

        public String getAppId() {
            return appId;
        }

        public Action getAction() {
            return action;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public void setIpaddress(String ipaddress) {
            this.ipaddress = ipaddress;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAction(Action action) {
            this.action = action;
        }

        public RdAppInfo(String userId, String console, String ipaddress, String appId, Action action) {
            this.userId = userId;
            this.console = console;
            this.ipaddress = ipaddress;
            this.appId = appId;
            this.action = action;
        }

        public RdAppInfo() {
        }
    }

    /**
     * Serializable desktop event; virtual is a boxed Boolean, so besides true and false it may be
     * null when never set.
     */
    public static class DesktopInfo implements Serializable {
        private String userId;
        private String console;
        private String ipaddress;
        private String desktopId;
        private Boolean virtual;
        private Action action;

        public String getUserId() {
            return userId;
        }

        public String getConsole() {
            return console;
        }

        public String getIpaddress() {
            return ipaddress;
        }

        public String getDesktopId() {
            return desktopId;
        }

        public Boolean getVirtual() {
            return virtual;
        }

        public Action getAction() {
            return action;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public void setIpaddress(String ipaddress) {
            this.ipaddress = ipaddress;
        }

        public void setDesktopId(String desktopId) {
            this.desktopId = desktopId;
        }

        public void setVirtual(Boolean virtual) {
            this.virtual = virtual;
        }

        public void setAction(Action action) {
            this.action = action;
        }

        public DesktopInfo(String userId, String console, String ipaddress, String desktopId, Boolean virtual, Action action) {
            this.userId = userId;
            this.console = console;
            this.ipaddress = ipaddress;
            this.desktopId = desktopId;
            this.virtual = virtual;
            this.action = action;
        }

        public DesktopInfo() {
        }
    }

    /**
     * Client presence record passed to ConnectClientHandler through commitClientInfo; heartBeat is
     * a boxed Long and can be null.
     */
    public static class ClientInfo implements Serializable {
        private String userId;
        private String console;
        private String ipaddress;

        private Long heartBeat;

        public String getUserId() {
            return userId;
        }

        public String getConsole() {
            return console;
        }

        public String getIpaddress() {
            return ipaddress;
        }

        public Long getHeartBeat() {
            return heartBeat;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public void setIpaddress(String ipaddress) {
            this.ipaddress = ipaddress;
        }

        public void setHeartBeat(Long heartBeat) {
            this.heartBeat = heartBeat;
        }

        public ClientInfo(String userId, String console, String ipaddress, Long heartBeat) {
            this.userId = userId;
            this.console = console;
            this.ipaddress = ipaddress;
            this.heartBeat = heartBeat;
        }

        public ClientInfo() {
        }
    }


    /**
     * Only enqueues and returns; the queue belongs to LoginInfoHandler, which runs on the thread
     * started in run(ApplicationArguments), and the boolean result of offer is not checked.
     */
    public void commitLoginInfo(LoginInfo loginInfo) {
        loginInfoHandler.getLoginQueue().offer(loginInfo);
    }

    /**
     * Only enqueues onto ConnectClientHandler's queue; that handler is the task scheduled every 15
     * seconds at startup, and offer's result is ignored.
     */
    public void commitClientInfo(ClientInfo clientInfo) {
        connectClientHandler.getClientQueue().offer(clientInfo);
    }


    /**
     * Outcome of one WebSocket send: success with "send complete", or failure with the reason
     * text.
     */
    public static class SendResult {
        private boolean success;
        private String message;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public SendResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public SendResult() {

        }
    }

    /**
     * Per-connection record kept in monitorClients: the live WebSocketSession to write to, the
     * owning userId that onMessage filters on, and the resource id and session type.
     */
    public static class SessionState {
        private Long heartbeat;
        private String userId;
        private String sessionId;
        private WebSocketSession session;
        private String resourceId;
        private HeartbeatWebSocketHandler.SessionType type;

        public Long getHeartbeat() {
            return heartbeat;
        }

        public String getUserId() {
            return userId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public WebSocketSession getSession() {
            return session;
        }

        public String getResourceId() {
            return resourceId;
        }

        public HeartbeatWebSocketHandler.SessionType getType() {
            return type;
        }

        public void setHeartbeat(Long heartbeat) {
            this.heartbeat = heartbeat;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setSession(WebSocketSession session) {
            this.session = session;
        }

        public void setResourceId(String resourceId) {
            this.resourceId = resourceId;
        }

        public void setType(HeartbeatWebSocketHandler.SessionType type) {
            this.type = type;
        }

        public SessionState(Long heartbeat, String userId, String sessionId, WebSocketSession session, String resourceId, HeartbeatWebSocketHandler.SessionType type) {
            this.heartbeat = heartbeat;
            this.userId = userId;
            this.sessionId = sessionId;
            this.session = session;
            this.resourceId = resourceId;
            this.type = type;
        }

        public SessionState() {
        }
    }

    /**
     * Static, so every instance in the JVM shares one map; ConcurrentHashMap lets onMessage stream
     * over its values while other threads change entries without a
     * ConcurrentModificationException.
     */
    public static ConcurrentHashMap<String, SessionState> monitorClients = new ConcurrentHashMap<>();

    public void run(ApplicationArguments args) {
        logger.info("MonitorService 启动中...");
        // The topic must be assigned here before closeUserWindows can publish; registering this
        // bean as listener makes onMessage run for each message published from any member, this
        // one included.
        closeChannel = hazelcastInstance.getReliableTopic(CLOSE_MSG_TOPIC);
        closeChannel.addMessageListener(this);
        // LoginInfoHandler runs on a plain thread started once here, and commitLoginInfo feeds its
        // queue.
        Thread loginThread = new Thread(loginInfoHandler);
        loginThread.start();
        scheduleService.submitTask(UUID.randomUUID().toString(), "connected client task", "*/15 * * * * ?", connectClientHandler, null);
        scheduleService.submitMasterTask(UUID.randomUUID().toString(), "collect log task", "0 */2 * * * ?", this, null);
        logger.info("MonitorService 启动完成！");
    }

    // Sends a close command to every open session of the user named in the message.
    @Override
    public void onMessage(Message<String> message) {
        // The outer catch covers filtering and JSON serialization; a failure there drops the whole
        // close request for this member.
        try {
            // Payload of type "close" with empty data, serialized once to JSON and reused for
            // every matched session.
            HeartbeatWebSocketHandler.WebSocketPayload payload = new HeartbeatWebSocketHandler.WebSocketPayload("close", "");
            // The message object is the user id published by closeUserWindows. Only sessions held
            // in this node's monitorClients are matched, so each node closes its own sessions. An
            // exception while sending to one session is only printed, and the loop goes on.
            List<SessionState> resources = monitorClients.values().stream().filter(sessionState -> sessionState.getUserId().compareTo(message.getMessageObject()) == 0).collect(Collectors.toList());
            String command = new ObjectMapper().writeValueAsString(payload);
            for (SessionState resource : resources) {
                try {
                    // The returned SendResult is discarded, so a closed session is passed over
                    // silently; only exceptions other than IOException reach the catch below.
                    sendClientMessage(resource.getSession(), command);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SendResult sendClientMessage(WebSocketSession session, String message) {
        SendResult sendResult = new SendResult();
        try {
            // Checking isOpen first turns a closed session into a failed result instead of an
            // attempted send.
            if (session.isOpen()) {
                // The text goes in as UTF-8 bytes, which Spring's TextMessage decodes as UTF-8
                // when its payload is read.
                session.sendMessage(new TextMessage(message.getBytes(StandardCharsets.UTF_8)));
                sendResult.setSuccess(true);
                sendResult.setMessage("send complete");
            } else {
                sendResult.setSuccess(false);
                sendResult.setMessage("session is not open");
            }
        } catch (IOException e) {
            sendResult.setSuccess(false);
            sendResult.setMessage(e.getMessage());
        }
        return sendResult;
    }

    /**
     * Publishes instead of closing locally, so the request reaches sessions held by any member,
     * including this one, through onMessage.
     */
    public void closeUserWindows(String userId) {
        closeChannel.publish(userId);
    }


    // When several users share a username, picks the public-cloud one for a public server,
    // or the one whose group is bound to the server for a private server.
    private User getTargetUser(WiseServer wiseServer, String username) {
        // Filter strings use field#OPERATOR#value; an exact username match can return several
        // users from different groups.
        List<User> users = userManager.getByFilter("username#EQUAL#" + username);
        // No user has that name, so null is returned and the log loops in run() skip the entry.
        if (users.size() == 0) {
            return null;
        }
        User user = null;
        // A single match is returned without checking whether its group fits the server.
        if (users.size() == 1) {
            user = users.get(0);
        } else {
            // The loop never breaks, so when several users qualify, the last qualifying one in the
            // list wins; two public-cloud users of the same name on a public server give the
            // second.
            for (User u : users) {
                if (!wiseServer.getIsPrivate()) {

                    // The user's group is fetched by id and its name compared exactly.
                    Group g = groupManager.getById(u.getGroupId());
                    if (g.getName().compareTo("公有云域") == 0) {
                        user = u;
                    }
                }
                if (wiseServer.getIsPrivate()) {
                    Group g = groupManager.getById(u.getGroupId());
                    // A private server only accepts a user whose group is bound to it by a
                    // UserNorvaLio row whose targetId equals the group id.
                    List<UserNorvaLio> userWiseClouds = userNorvaLioManager.getByFilter("targetId#EQUAL#" + u.getGroupId() + "_&_wiseServerId#EQUAL#" + wiseServer.getId());
                    if (g.getName().compareTo("公有云域") != 0 && userWiseClouds.size() > 0) {
                        user = u;
                    }
                }
            }
        }
        // Null here means several users shared the name but none fitted the server's kind.
        if (user == null) {
            return null;
        }
        return user;
    }


    // Pulls connection logs since the last fetch time from all available servers and stores them.
    @Override
    public TaskResult run() {
        // Only servers whose avaliable field is not false are queried.
        List<WiseServer> wiseServers = wiseServerManager.getByFilter("avaliable#NOT_EQUAL#false");
        DateTime now = DateTime.now();
        // Without a stored fetch time the window defaults to the last day; a first run at 10:04:00
        // asks from 10:04:00 the day before.
        DateTime startTime = now.minusDays(1);
        DateTime endTime = now;

        // The fetch time lives in one GlobalState row, and only the first match is used.
        List<GlobalState> globalStates = globalStateManager.getByFilter("stateKey#EQUAL#" + STATE_FETCH_TIME);
        GlobalState globalState = null;
        if (globalStates.size() == 0) {
            // On the first run the state row exists only in memory until it is saved at the end of
            // run().
            globalState = new GlobalState(STATE_FETCH_TIME, endTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
        } else {
            globalState = globalStates.get(0);
            // The stored value keeps whole seconds only, so the new start can lie up to a second
            // before the last run's true end; the upserts below absorb that overlap.
            startTime = DateTime.parse(globalState.getStateValue(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
            globalState.setStateValue(endTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
        }
        // The new fetch time is saved after the logs are stored, so a run that throws leaves the
        // stored time as it was. Each run covers stored time to now; for example,
        // a run at 10:04:00 after one at 10:02:00 asks for 10:02:00 to 10:04:00.
        Map<String, WiseOSHelper.StateObject> resourceLogs = wiseOSHelper.mergeResourceLogs(AccessMode.MANAGE, wiseServers,
                null,
                startTime,
                endTime);
        // Keys of the merged map are local WiseServer ids; each value holds that server's app,
        // desktop and VM connections.
        for (String wiseServerId : resourceLogs.keySet()) {
            for (WiseOSHelper.AppStateLog rdAppLog : resourceLogs.get(wiseServerId).getAppConnections()) {
                // The server is looked up for each log entry, both for getTargetUser and to copy
                // its name.
                WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
                User user = getTargetUser(wiseServer, rdAppLog.getUser());
                if (user == null) {
                    continue;
                }
                Group group = groupManager.getById(user.getGroupId());
                // The remote app id maps to the local RdApp by remoteId within this server; a log
                // for an app not registered here is dropped.
                List<RdApp> rdApps = rdAppManager.getByFilter("remoteId#EQUAL#" + rdAppLog.getAppId() + "_&_wiseServerId#EQUAL#" + wiseServerId);
                if (rdApps.size() == 0) {
                    continue;
                }
                RdApp rdApp = rdApps.get(0);
                RdAppLog newLog = null;
                // Logs are matched on remoteLogId and the local app id, so one seen again in an overlapping window
                // updates the stored row instead of adding a duplicate. An update only refreshes
                // the start, last and close times.
                List<RdAppLog> logs = rdAppLogManager.getByFilter("remoteLogId#EQUAL#" + rdAppLog.getLogId() + "_&_appId#EQUAL#" + rdApp.getId());
                if (logs.size() > 0) {
                    newLog = logs.get(0);
                    newLog.setStartTime(DateUtil.parseDate(rdAppLog.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setLastTime(DateUtil.parseDate(rdAppLog.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                    // closeTime is the time of this run, not a time taken from the remote log.
                    newLog.setCloseTime(new Date());
                } else {
                    newLog = new RdAppLog();
                    newLog.setRemoteLogId(rdAppLog.getLogId());
                    newLog.setUserId(user.getId());
                    newLog.setAlias(user.getAlias());
                    newLog.setGroupId(group.getId());
                    newLog.setGroupname(group.getName());
                    // Both console and ipaddress take the client host name from the remote log.
                    newLog.setConsole(rdAppLog.getClientHostName());
                    newLog.setIpaddress(rdAppLog.getClientHostName());
                    newLog.setAppId(rdApp.getId());
                    newLog.setAppName(rdApp.getName());
                    newLog.setWiseServerName(wiseServer.getName());
                    newLog.setStartTime(DateUtil.parseDate(rdAppLog.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setLastTime(DateUtil.parseDate(rdAppLog.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setCloseTime(new Date());
                    newLog.setUsername(user.getUsername());
                    // Every newly collected log is stored as already closed.
                    newLog.setClosed(true);
                }
                // saveOrUpdate inserts the new row or updates the found one; the returned object
                // is reassigned but not used further.
                newLog = rdAppLogManager.saveOrUpdate(newLog);
            }
            for (WiseOSHelper.DesktopStateLog desktopLog : resourceLogs.get(wiseServerId).getDesktopConnections()) {
                WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
                User user = getTargetUser(wiseServer, desktopLog.getUser());
                if (user == null) {
                    continue;
                }
                Group group = groupManager.getById(user.getGroupId());
                // Physical desktops map to PhysicsServer records by remoteId within this server,
                // and unknown desktops are skipped.
                List<PhysicsServer> physicsServers = physicsServerManager.getByFilter("remoteId#EQUAL#" + desktopLog.getDesktopId() + "_&_wiseServerId#EQUAL#" + wiseServerId);
                if (physicsServers.size() == 0) {
                    continue;
                }
                PhysicsServer rdApp = physicsServers.get(0);
                DesktopLog newLog = null;
                // Desktop and VM logs share the DesktopLog table. The virtualmachine flag keeps a
                // physical desktop log and a VM log with the same remote id apart, and the desktop
                // id keeps logs of different servers apart.
                List<DesktopLog> logs = desktopLogManager.getByFilter("remoteLogId#EQUAL#" + desktopLog.getLogId() + "_&_virtualmachine#EQUAL#false_&_desktopId#EQUAL#" + rdApp.getId());
                if (logs.size() > 0) {
                    newLog = logs.get(0);
                    newLog.setStartTime(DateUtil.parseDate(desktopLog.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setLastTime(DateUtil.parseDate(desktopLog.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setCloseTime(new Date());
                } else {
                    newLog = new DesktopLog();
                    newLog.setRemoteLogId(desktopLog.getLogId());
                    newLog.setUserId(user.getId());
                    newLog.setAlias(user.getAlias());
                    newLog.setGroupId(group.getId());
                    newLog.setGroupname(group.getName());
                    newLog.setConsole(desktopLog.getClientHostName());
                    newLog.setIpaddress(desktopLog.getClientHostName());
                    newLog.setVirtualmachine(false);
                    newLog.setDesktopId(rdApp.getId());
                    // The desktop name comes from the PhysicsServer host name, while VM logs below
                    // use the VM's name.
                    newLog.setDesktopName(rdApp.getHostName());
                    newLog.setWiseServerName(wiseServer.getName());
                    newLog.setStartTime(DateUtil.parseDate(desktopLog.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setLastTime(DateUtil.parseDate(desktopLog.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setCloseTime(new Date());
                    newLog.setUsername(user.getUsername());
                    newLog.setClosed(true);
                }
                newLog = desktopLogManager.saveOrUpdate(newLog);
            }
            for (WiseOSHelper.VmStateLog vmStateLog : resourceLogs.get(wiseServerId).getVmConnections()) {
                WiseServer wiseServer = wiseServerManager.getById(wiseServerId);
                User user = getTargetUser(wiseServer, vmStateLog.getUser());
                if (user == null) {
                    continue;
                }
                Group group = groupManager.getById(user.getGroupId());
                // VM connections map to VirtualMachine records the same way and are stored as
                // DesktopLog rows with virtualmachine true.
                List<VirtualMachine> virtualMachines = virtualMachineManager.getByFilter("remoteId#EQUAL#" + vmStateLog.getVmId() + "_&_wiseServerId#EQUAL#" + wiseServerId);
                if (virtualMachines.size() == 0) {
                    continue;
                }
                VirtualMachine rdApp = virtualMachines.get(0);
                DesktopLog newLog = null;
                List<DesktopLog> logs = desktopLogManager.getByFilter("remoteLogId#EQUAL#" + vmStateLog.getLogId() + "_&_virtualmachine#EQUAL#true_&_desktopId#EQUAL#" + rdApp.getId());
                if (logs.size() > 0) {
                    newLog = logs.get(0);
                    newLog.setStartTime(DateUtil.parseDate(vmStateLog.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setLastTime(DateUtil.parseDate(vmStateLog.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setCloseTime(new Date());
                } else {
                    newLog = new DesktopLog();
                    newLog.setRemoteLogId(vmStateLog.getLogId());
                    newLog.setUserId(user.getId());
                    newLog.setAlias(user.getAlias());
                    newLog.setGroupId(group.getId());
                    newLog.setGroupname(group.getName());
                    newLog.setConsole(vmStateLog.getClientHostName());
                    newLog.setIpaddress(vmStateLog.getClientHostName());
                    newLog.setVirtualmachine(true);
                    newLog.setDesktopId(rdApp.getId());
                    newLog.setDesktopName(rdApp.getName());
                    newLog.setWiseServerName(wiseServer.getName());
                    newLog.setStartTime(DateUtil.parseDate(vmStateLog.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setLastTime(DateUtil.parseDate(vmStateLog.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
                    newLog.setCloseTime(new Date());
                    newLog.setUsername(user.getUsername());
                    newLog.setClosed(true);
                }
                newLog = desktopLogManager.saveOrUpdate(newLog);
            }
        }
        // For a first run this inserts the state row built above; later runs update the fetched
        // row with this run's end time.
        globalState = globalStateManager.saveOrUpdate(globalState);
        // Success is returned whenever every server's logs were processed; any failure leaves
        // run() as a thrown exception instead.
        return new TaskResult(true, "");
    }
}
