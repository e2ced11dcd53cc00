/*
 * Tracks live heartbeat WebSocket sessions in the shared MonitorService.monitorClients registry,
 * keyed by WebSocket session id. Each text frame is parsed once as a generic map to read its
 * "console" field and key names, then parsed again into one of the typed message classes below.
 * The handler looks up or verifies the user, picks a SessionType and overwrites that session's
 * entry with a fresh timestamp. Web-console ("norvalio") frames must carry a token that JWTHelper
 * accepts, and they also report login and client info to MonitorService. A transport error or a
 * closed connection removes the entry again.
 */
package com.norvalio.main.center.monitor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.utils.JWTHelper;
import com.norvalio.main.utils.SpringContextHelper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * Nested classes are Jackson binding targets for incoming frames and outgoing replies; the outer
 * handler holds the parse, route and register logic.
 */
public class  HeartbeatWebSocketHandler extends AbstractWebSocketHandler {

    public static final Logger logger = LoggerFactory.getLogger(HeartbeatWebSocketHandler.class);

    /**
     * One mapper serves both JSON parsing and the reply serialization for every frame this handler
     * receives.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * These stay null until afterConnectionEstablished fills them from the Spring context, so
     * handleTextMessage relies on that callback having run first.
     */
    private MonitorService monitorService = null;
    private UserManager userManager = null;

    // session type
    public final static String WS_CLOUD_CLIENT = "wisecloudclient";
    public final static String WS_GUACAMOLE = "guacamole";
    public final static String WS_NORVALIO = "norvalio";

    public final static String CMD_CLOSE = "close";


    /**
     * 基本承载
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WebSocketPayload {
        private String type;

        private String message;

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public WebSocketPayload(String type, String message) {
            this.type = type;
            this.message = message;
        }

        public WebSocketPayload() {
        }
    }

    /**
     * ignoreUnknown lets the same frame text bind to any of these classes even though each one
     * declares only some of its fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClientMsg {
        private String userId;

        private String console;

        public String getUserId() {
            return userId;
        }

        public String getConsole() {
            return console;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public ClientMsg() {
        }

        public ClientMsg(String userId, String console) {
            this.userId = userId;
            this.console = console;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RdAppMsg {
        private String userId;
        private String appId;
        private String console;

        public String getUserId() {
            return userId;
        }

        public String getAppId() {
            return appId;
        }

        public String getConsole() {
            return console;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public RdAppMsg() {
        }

        public RdAppMsg(String userId, String appId, String console) {
            this.userId = userId;
            this.appId = appId;
            this.console = console;
        }
    }

    /**
     * virtual picks the session type: true gives VIRTUAL and false gives PHYSICS; a frame without
     * it fails unboxing and the catch block swallows that exception.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DesktopMsg {
        private String userId;
        private String desktopId;
        private Boolean virtual;
        private String console;

        public String getUserId() {
            return userId;
        }

        public String getDesktopId() {
            return desktopId;
        }

        public Boolean getVirtual() {
            return virtual;
        }

        public String getConsole() {
            return console;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setDesktopId(String desktopId) {
            this.desktopId = desktopId;
        }

        public void setVirtual(Boolean virtual) {
            this.virtual = virtual;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public DesktopMsg() {
        }

        public DesktopMsg(String userId, String desktopId, Boolean virtual, String console) {
            this.userId = userId;
            this.desktopId = desktopId;
            this.virtual = virtual;
            this.console = console;
        }
    }

    /**
     * The token is the only credential checked; any userId in the frame is ignored on this path
     * because the user comes from the verification result.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CloudMsg {
        private String userId;
        private String console;
        private String token;

        public String getUserId() {
            return userId;
        }

        public String getConsole() {
            return console;
        }

        public String getToken() {
            return token;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setConsole(String console) {
            this.console = console;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public CloudMsg() {
        }

        public CloudMsg(String userId, String console, String token) {
            this.userId = userId;
            this.console = console;
            this.token = token;
        }
    }

    /**
     * Sent back only when token verification fails, carrying the verifier's success flag, code and
     * message.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CloudMsgResponse {
        /** 失败, 成功*/
        private Boolean success;

        private Integer code;

        private String message;

        public Boolean getSuccess() {
            return success;
        }

        public Integer getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public CloudMsgResponse() {
        }

        public CloudMsgResponse(Boolean success, Integer code, String message) {
            this.success = success;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * CLIENT, APP and CLOUD come straight from the console type, while VIRTUAL and PHYSICS split
     * desktop sessions on the virtual flag.
     */
    public enum SessionType {
       CLIENT, APP, VIRTUAL, PHYSICS, CLOUD
    }

    public HeartbeatWebSocketHandler() {
        super();
    }

    /**
     * Spring calls this before any message on the session, which is why the service fields are
     * only resolved here; each new connection sets them again on this shared instance.
     */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        super.afterConnectionEstablished(session);
        monitorService = SpringContextHelper.getBean(MonitorService.class);
        userManager = SpringContextHelper.getBean(UserManager.class);
    }


    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        super.handleTextMessage(session, message);

        // The generic map is only used to choose a branch; the typed parse below reads the same
        // text again.
        Map<String, Object> payload = objectMapper.readValue(message.getPayload(), Map.class);
        User user = null;

        // A frame with no console key leaves this null, and the first comparison inside the try
        // then throws a NullPointerException that the catch prints.
        String consoleType = (String) payload.get("console");

        logger.info("consoleType:{}", consoleType);

        // The console checks below are independent ifs, not else-ifs, but a frame holds one
        // console value, so at most one branch runs.
        try {
            //  client session
            if (consoleType.compareToIgnoreCase(WS_CLOUD_CLIENT) == 0) {
                ClientMsg clientMsg = objectMapper.readValue(message.getPayload(), ClientMsg.class);
                user = userManager.getById(clientMsg.getUserId());
                // Every heartbeat replaces the entry under the same session id, so the stored
                // timestamp always holds the time of the latest frame.
                MonitorService.monitorClients.put(session.getId(), new MonitorService.SessionState(System.currentTimeMillis(), user.getId(), session.getId(), session, "", SessionType.CLIENT));
            }

            // guacamole session
            if (consoleType.compareToIgnoreCase(WS_GUACAMOLE) == 0) {
                //  app session
                if (payload.containsKey("appId")) {
                    // A guacamole frame can carry both appId and desktopId; in that case the
                    // desktop branch runs second and its entry overwrites the APP entry under the
                    // same session id.
                    RdAppMsg rdAppMsg = objectMapper.readValue(message.getPayload(), RdAppMsg.class);
                    user = userManager.getById(rdAppMsg.getUserId());
                    MonitorService.monitorClients.put(session.getId(), new MonitorService.SessionState(System.currentTimeMillis(), user.getId(), session.getId(), session,  rdAppMsg.getAppId(), SessionType.APP));
                }

                //  desktop session
                if (payload.containsKey("desktopId")) {
                    DesktopMsg desktopMsg = objectMapper.readValue(message.getPayload(), DesktopMsg.class);
                    user = userManager.getById(desktopMsg.getUserId());
                    // Example:
                    // {"console":"guacamole","userId":"u1","desktopId":"d1","virtual":false}
                    // stores a PHYSICS entry with target d1.
                    MonitorService.monitorClients.put(session.getId(), new MonitorService.SessionState(System.currentTimeMillis(), user.getId(), session.getId(), session, desktopMsg.getDesktopId(), desktopMsg.getVirtual() ? SessionType.VIRTUAL : SessionType.PHYSICS));
                }
            }

            if (consoleType.compareToIgnoreCase(WS_NORVALIO) == 0) {
                CloudMsg cloudMsg = objectMapper.readValue(message.getPayload(), CloudMsg.class);
                // Verification must pass before anything is stored; on failure the client gets a
                // reply and the session stays unregistered.
                JWTHelper.VerifResult verifResult = JWTHelper.verifyToken(cloudMsg.getToken());
                if (!verifResult.isSuccess()) {
                    CloudMsgResponse cloudMsgResponse = new CloudMsgResponse(verifResult.isSuccess(), verifResult.getCode(), verifResult.getMessage());
                    // The reply is encoded as UTF-8 bytes; the connection is not closed here, so
                    // the client can send a corrected frame.
                    session.sendMessage(new TextMessage(objectMapper.writeValueAsString(cloudMsgResponse).getBytes(StandardCharsets.UTF_8)));
                    return;
                }

                // The client address is resolved from the X-norvalio-IP handshake header first,
                // then from X-Forwarded-For, and last from the socket's remote host name.
                String clientIp = session.getHandshakeHeaders().getFirst("X-norvalio-IP");
                logger.info("websocket X-norvalio-IP 获取到IP:{}",clientIp);
                if (clientIp == null) {
                    clientIp = session.getHandshakeHeaders().getFirst("X-Forwarded-For");
                    logger.info("websocket X-Forwarded-For 获取到IP:{}",clientIp);
                }

                if (clientIp == null) {
                    clientIp = session.getRemoteAddress().getHostName();
                }

                // The user comes from the verified token, so login and client records are
                // attributed to the token's owner.
                user = verifResult.getUser();
                // Each accepted web-console heartbeat commits both a heartbeat login record and a
                // client record before the session entry is refreshed.
                monitorService.commitLoginInfo(new MonitorService.LoginInfo(user.getId(), "网页客户端", clientIp, MonitorService.Action.HEARTBEAT, true, ""));
                monitorService.commitClientInfo(new MonitorService.ClientInfo(user.getId(), "网页客户端", clientIp, System.currentTimeMillis()));
                MonitorService.monitorClients.put(session.getId(), new MonitorService.SessionState(System.currentTimeMillis(), user.getId(), session.getId(), session, "", SessionType.CLOUD));
            }
        } catch (Exception e) {
            // All failures after the console is read end here: missing fields, unknown users or
            // service errors are printed and the frame is dropped without a reply.
            e.printStackTrace();
        }
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
        super.handleBinaryMessage(session, message);
    }

    @Override
    protected void handlePongMessage(WebSocketSession session, PongMessage message) throws Exception {
        super.handlePongMessage(session, message);

    }

    /**
     * Removing the entry on a transport error keeps failed sessions out of the registry even if no
     * close callback follows.
     */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        super.handleTransportError(session, exception);
        MonitorService.monitorClients.remove(session.getId());
    }

    /**
     * Clean closes and error closes both drop the session id, so a reconnect registers again under
     * its new session id.
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        super.afterConnectionClosed(session, status);
        MonitorService.monitorClients.remove(session.getId());
    }

    @Override
    public boolean supportsPartialMessages() {
        return super.supportsPartialMessages();
    }
}
