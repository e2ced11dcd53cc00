/*
 * Receives web socket traffic from online clients. Each text frame is parsed as OnlinePayload JSON
 * and, for types "ping", "deploy" and "envir", handed to a handler task on a ten-thread pool. The
 * socket thread therefore does not wait on the work, and tasks from one session may run
 * concurrently and finish out of order. Other types are ignored. When a transport error occurs or
 * the connection closes, the handler drops the onlineClients entry whose session id matches, and
 * deployConfigMsg then reports the client as not connected.
 */
package com.norvalio.main.center.online;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.center.online.handlers.DeployHandler;
import com.norvalio.main.center.online.handlers.EnvironmentHandler;
import com.norvalio.main.center.online.handlers.PingHandler;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * 客户端采用UTF-8编码
 *
 */
public class OnlineWebSocketHandler extends AbstractWebSocketHandler {

    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The pool is shared by every session this handler serves. It keeps at most ten threads busy,
     * and further tasks wait in the pool's unbounded queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);

    @Override
    public void afterConnectionEstablished(WebSocketSession webSocketSession) throws Exception {
        //连接建立后设置文本消息大小上限
        webSocketSession.setTextMessageSizeLimit(5242800);
        super.afterConnectionEstablished(webSocketSession);

    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        super.handleTextMessage(session, message);

        // A malformed payload throws here, before any task is submitted.
        OnlineMessage.OnlinePayload payload = objectMapper.readValue(message.getPayload(), OnlineMessage.OnlinePayload.class);
        switch (payload.getType()) {
            case "ping": {
                //Get state
                PingHandler pingHandler = new PingHandler(payload.getMessage(), session);
                executorService.submit(pingHandler);
                break;
            }
            case "deploy": {
                //Deploy update
                DeployHandler deployHandler = new DeployHandler(payload.getMessage(), session);
                executorService.submit(deployHandler);
                break;
            }
            case "envir": {
                //Update environment
                EnvironmentHandler environmentHandler = new EnvironmentHandler(payload.getMessage(), session);
                executorService.submit(environmentHandler);
                break;
            }
            default:
                break;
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

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        super.handleTransportError(session, exception);
        //如果发生传输异常则移除会话对象
        String removeKey = null;
        // Scans every client entry, because the map is keyed by server UUID while only the session
        // id is known here. The first match is removed after the loop.
        for (String key : OnlineService.onlineClients.keySet()) {
            OnlineService.SessionState sessionState = OnlineService.onlineClients.get(key);
            if (Objects.equals(sessionState.getSessionId(), session.getId())) {
                removeKey = key;
                break;
            }
        }
        if (removeKey != null) OnlineService.onlineClients.remove(removeKey);

    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        super.afterConnectionClosed(session, status);
        //如果连接关闭则移除会话对象
        String removeKey = null;
        for (String key : OnlineService.onlineClients.keySet()) {
            OnlineService.SessionState sessionState = OnlineService.onlineClients.get(key);
            if (Objects.equals(sessionState.getSessionId(), session.getId())) {
                removeKey = key;
                break;
            }
        }
        // An error followed by a close runs this search twice, and the second search finds nothing
        // to remove.
        if (removeKey != null) OnlineService.onlineClients.remove(removeKey);

    }

    @Override
    public boolean supportsPartialMessages() {
        return super.supportsPartialMessages();
    }
}
