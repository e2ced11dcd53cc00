/*
 * Connects the application to the API gateway over a websocket and applies the approval messages
 * that arrive on it to DownloadList records. At startup, run connects the shared DiskexploreClient
 * and retries every 10 seconds until it succeeds. That client then calls handleApprovalInfo for
 * each incoming message, which updates the record and reports it to listeners. sendMessage sends
 * text out through the same client, while sendOnlineClientMessage writes to a Spring
 * WebSocketSession and returns a SendResult instead of throwing.
 */
package com.norvalio.main.center.diskexplore;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvalio.main.api.model.diskexplore.DownloadList;
import com.norvalio.main.module.diskexplore.DownloadListManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.MessageBuilder;
import com.norvalio.main.utils.SpringContextHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Relays approval messages between the websocket client endpoint and the stored DownloadList
 * records. run opens the connection to the API gateway.
 */
@Service
public class ApprovalService implements ApplicationRunner {

    private static Logger logger = LoggerFactory.getLogger(ApprovalService.class);


    /**
     * Pairs a session id with its Spring WebSocketSession; both fields are plain mutable values.
     */
    public static class SessionState {
        private String sessionId;
        private WebSocketSession session;

        public String getSessionId() {
            return sessionId;
        }

        public WebSocketSession getSession() {
            return session;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setSession(WebSocketSession session) {
            this.session = session;
        }

        public SessionState(String sessionId, WebSocketSession session) {
            this.sessionId = sessionId;
            this.session = session;
        }

        public SessionState() {
        }
    }

    public ConcurrentHashMap<String,SessionState> diskexploreClients = new ConcurrentHashMap<>();

    /**
     * The endpoint object used for the gateway connection. DiskexploreClient reconnects by passing
     * this same field back to the container, so this object and its handlers outlive each
     * reconnect.
     */
    public DiskexploreClient client = new DiskexploreClient();

    @Autowired
    private SystemConfig systemConfig;
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void run(ApplicationArguments args) {
        logger.info("ApprovalService 启动中...");
        try {
            // The gateway URI comes from SystemConfig; a malformed URI throws here too and takes
            // the same retry path as a failed connection.
            ContainerProvider.getWebSocketContainer().connectToServer(client, new URI(systemConfig.getApiGateway()));
            logger.info("ApprovalService 启动完成！{}"+ client);
        }catch (Exception e){
            logger.info("ApprovalService 启动失败...");
            e.printStackTrace();
            // As on a failed reconnect, the connection is tried again after a pause.
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() -> run(args));
        }
    }

    /**
     * Returns false instead of throwing when the text cannot be sent, including before any
     * connection has opened, because DiskexploreClient.send catches every exception.
     */
    public boolean sendMessage(String message){
        logger.info("ApprovalService 发送消息...");
        return client.send(message);
    }


    /**
     * Expects a JSON object with an ID naming a stored DownloadList, an integer Type and optional
     * Remarks; a missing Remarks sets the stored remarks to null. The raw message replaces the
     * record's content, Type and Remarks are copied onto it, and the record is saved before any
     * report is sent. For example, {"ID":"42","Type":2} saves the record with type 2 and reports
     * the message, while Type 4 saves it the same way but reports nothing.
     */
    public void handleApprovalInfo(String message){
        DownloadListManager downloadListManager = SpringContextHelper.getBean(DownloadListManager.class);
            JSONObject approvalInfo = JSONObject.parseObject(message);
        Integer messageType = approvalInfo.getInteger("Type");
        DownloadList downloadList;
        String downloadListId = approvalInfo.getString("ID");
        downloadList = downloadListManager.getById(downloadListId);
        downloadList.setContent(message);
        downloadList.setType(messageType);
        downloadList.setRemarks(approvalInfo.getString("Remarks"));
        downloadListManager.saveOrUpdate(downloadList);
        // Types 1, 2 and 3 each report the unchanged message under diskexplore_approval_list with
        // an empty user list.
        if (messageType.compareTo(1) == 0){
            MessageBuilder.MESSAGE("diskexplore_approval_list",message).report(new ArrayList<>());
        }else if(messageType.compareTo(2) == 0|| messageType.compareTo(3) == 0){
            MessageBuilder.MESSAGE("diskexplore_approval_list", message).report(new ArrayList<>());
        }
    }


    /**
     * Reloads the record and saves it with no field changed, returning what saveOrUpdate returns.
     */
    public DownloadList approveFileMsg(String downloadListId) throws JsonProcessingException {
        DownloadListManager downloadListManager = SpringContextHelper.getBean(DownloadListManager.class);
        ObjectMapper objectMapper = new ObjectMapper();
        DownloadList downloadList;
            downloadList = downloadListManager.getById(downloadListId);
            objectMapper.writeValueAsString(downloadList);
            logger.info("deploy online server with config: {}", downloadList);
        return downloadListManager.saveOrUpdate(downloadList);
    }

    /**
     * Sends the message as UTF-8 text only while the session is open. A closed session or an
     * IOException both yield success false, and an IOException puts the exception text in the
     * message.
     */
    public SendResult sendOnlineClientMessage(WebSocketSession session, String message){
        SendResult sendResult = new SendResult();
        try {
            if (session.isOpen()) {
                session.sendMessage(new TextMessage(message.getBytes(StandardCharsets.UTF_8)));
                sendResult.setSuccess(true);
                sendResult.setMessage("send complete");
            }else{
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
     * Outcome of sendOnlineClientMessage: whether the text was sent, plus a short status or error
     * text.
     */
    public static class SendResult{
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

}
