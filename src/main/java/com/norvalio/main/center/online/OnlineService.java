/*
 * Sends deployment configuration to connected online servers over their web sockets. onlineClients
 * maps a server UUID to its session state, and OnlineWebSocketHandler removes entries when a
 * session fails or closes. deployConfigMsg loads the server, its order, its users and their VMs,
 * and serializes them into a config payload of type "config". It sends that payload through
 * sendOnlineClientMessage, then marks the server as deploying and saves it whether or not the send
 * worked. The beans come from SpringContextHelper because the methods are static. run only writes
 * two log lines at startup.
 */
package com.norvalio.main.center.online;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.console.VirtualMachine;
import com.norvalio.main.api.model.online.OnlineOrder;
import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.api.model.online.OnlineVm;
import com.norvalio.main.module.console.VirtualMachineManager;
import com.norvalio.main.module.online.OnlineOrderManager;
import com.norvalio.main.module.online.OnlineServerManager;
import com.norvalio.main.module.online.OnlineUserManager;
import com.norvalio.main.module.online.OnlineVmManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class OnlineService implements ApplicationRunner {
    public static final String ONLINE_UPDATE_TYPE = "online_update";
    private static Logger logger = LoggerFactory.getLogger(OnlineService.class);
    /**
     * Public, static and shared across threads. Lookups here use onlineServer.getServerUuid() as
     * the key, and the web socket handler removes entries by matching the session id, not the key.
     */
    public static ConcurrentHashMap<String, SessionState> onlineClients = new ConcurrentHashMap<>();

    @Override
    public void run(ApplicationArguments args) {
        logger.info("OnlineService 启动中...");
        logger.info("OnlineService 启动完成！");
    }

    /**
     * 部署配置消息
     *
     * @param onlineServerId
     */
    public static OnlineServer deployConfigMsg(String onlineServerId) throws JsonProcessingException {

        // A static method cannot receive injected fields, so each call fetches the managers from
        // the application context.
        OnlineServerManager onlineServerManager = SpringContextHelper.getBean(OnlineServerManager.class);
        OnlineOrderManager onlineOrderManager = SpringContextHelper.getBean(OnlineOrderManager.class);
        OnlineUserManager onlineUserManager = SpringContextHelper.getBean(OnlineUserManager.class);
        OnlineVmManager onlineVmManager = SpringContextHelper.getBean(OnlineVmManager.class);
        VirtualMachineManager virtualMachineManager = SpringContextHelper.getBean(VirtualMachineManager.class);

        ObjectMapper objectMapper = new ObjectMapper();

        OnlineServer onlineServer = onlineServerManager.getById(onlineServerId);
        // The order is read only for its company name, which goes into the config message.
        OnlineOrder onlineOrder = onlineOrderManager.getById(onlineServer.getOrderId());

        List<OnlineMessage.ConfigUser> configUsers = new ArrayList<>();

        //获取服务器对应用户
        List<OnlineUser> onlineUsers = onlineUserManager.getByFilter("onlineServerId#EQUAL#" + onlineServerId);
        for(OnlineUser onlineUser : onlineUsers){
            // Skips users whose action is "maintain", and "delete" users whose deploy is finished
            // (state "success" at 100 percent). A "delete" user at 50 percent is still sent, so
            // the client can finish the removal.
            if(onlineUser.getAction().equals("maintain") || (onlineUser.getAction().equals("delete") && onlineUser.getDeployState().equals("success") && onlineUser.getDeployPercent() == 100)) continue;
            OnlineMessage.ConfigUser configUser = new OnlineMessage.ConfigUser();
            // The id field stays null for users, and the OnlineUser id travels in userid.
            configUser.setId(null);
            configUser.setAction(onlineUser.getAction());
            configUser.setUserid(onlineUser.getId());
            configUser.setUsername(onlineUser.getUsername());
            configUser.setPassword(onlineUser.getPlatpwd());
            configUser.setEmail(onlineUser.getEmail());
            configUser.setPhone(onlineUser.getPhone());

            //获取用户拥有的虚拟机
            List<OnlineMessage.ConfigVm> vms = new ArrayList<>();
            List<OnlineVm> onlineVms = onlineVmManager.getByFilter("onlineUserId#EQUAL#" + onlineUser.getId());

            for(OnlineVm onlineVm : onlineVms){
                OnlineMessage.ConfigVm configVm = new OnlineMessage.ConfigVm();
                // The VM id stays null unless the OnlineVm is linked to a VirtualMachine. In that
                // case it is that machine's remote id. Each VM carries its owning user's action,
                // not an action of its own.
                configVm.setId(null);
                if(onlineVm.getVmId() != null){
                    VirtualMachine virtualMachine = virtualMachineManager.getById(onlineVm.getVmId());
                    configVm.setId(virtualMachine.getRemoteId());
                }
                configVm.setAction(onlineUser.getAction());
                configVm.setVmId(onlineVm.getId());
                configVm.setVmname(onlineVm.getVmname());
                configVm.setCpucore(onlineVm.getCpucore());
                configVm.setMemory(onlineVm.getMemory());
                configVm.setDisk(onlineVm.getDisk());
                configVm.setGpupv(onlineVm.getGpupv());
                vms.add(configVm);
            }

            configUser.setVms(vms);
            configUsers.add(configUser);
        }

        //生成配置信息
        String config = objectMapper.writeValueAsString(new OnlineMessage.ConfigMsg(onlineServer.getServerUuid(), onlineOrder.getCompany(), configUsers));

        //构建消息体并发送
        OnlineMessage.OnlinePayload response = new OnlineMessage.OnlinePayload("config", config);

        //获取会话并发送
        SessionState sessionState = onlineClients.get(onlineServer.getServerUuid());
        // With no session registered under the UUID, nothing is sent and a failed result is
        // produced instead.
        SendResult sendResult = sessionState == null ? new SendResult(false, "client is not connected")
                : sendOnlineClientMessage(sessionState.getSession(), objectMapper.writeValueAsString(response));

        logger.info("deploy online server {} with {} users", onlineServer.getServerUuid(), configUsers.size());
        logger.info("sendResult message: {}", sendResult.getMessage());
        // The deploying flag is saved even when the send failed. The send result is only logged,
        // and the caller gets back the saved server.
        onlineServer.setDeploying(true);
        return onlineServerManager.saveOrUpdate(onlineServer);
    }

    /**
     * 发送在线服务消息
     *
     * @param session
     * @param message
     */
    public static SendResult sendOnlineClientMessage(WebSocketSession session, String message) {
        // IOException from sendMessage is caught and turned into a failed result carrying the
        // exception message. A closed session also gives a failure, and the text is sent as UTF-8
        // bytes.
        SendResult sendResult = new SendResult();
        try {
            //如果连接正常则继续发送消息
            if (session.isOpen()) {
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
     * Outcome of one send: a success flag plus a short reason that deployConfigMsg logs.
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
     * 会话状态
     */
    public static class SessionState {
        /**
         * 同步时间戳
         */
        private long syncTime;
        /**
         * 唯一标记
         */
        private long tickTime;
        /**
         * 会话ID
         */
        private String sessionId;
        /**
         * 会话对象
         */
        private WebSocketSession session;

        public long getSyncTime() {
            return syncTime;
        }

        public long getTickTime() {
            return tickTime;
        }

        public String getSessionId() {
            return sessionId;
        }

        public WebSocketSession getSession() {
            return session;
        }

        public void setSyncTime(long syncTime) {
            this.syncTime = syncTime;
        }

        public void setTickTime(long tickTime) {
            this.tickTime = tickTime;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setSession(WebSocketSession session) {
            this.session = session;
        }

        /**
         * Of these fields, the shown code reads only sessionId (to find the entry to remove) and
         * session (to send on).
         */
        public SessionState(long syncTime, long tickTime, String sessionId, WebSocketSession session) {
            this.syncTime = syncTime;
            this.tickTime = tickTime;
            this.sessionId = sessionId;
            this.session = session;
        }

        public SessionState() {
        }
    }
}
