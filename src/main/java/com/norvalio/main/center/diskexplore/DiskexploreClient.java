/*
 * Receives the gateway's messages over JSR-356 and hands each one to
 * ApprovalService.handleApprovalInfo. It sends outgoing text through the session it saved when the
 * connection opened. Error handling feeds into close handling: onError closes the session, and
 * onClose reconnects with the same endpoint object.
 */
package com.norvalio.main.center.diskexplore;

import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.SpringContextHelper;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JSR-356 client endpoint. Its only instance is ApprovalService.client, and it reconnects to the
 * API gateway URI whenever the connection closes or fails, again every 10 seconds while it cannot.
 */
@ClientEndpoint
public class DiskexploreClient {

    @Autowired
    private SystemConfig systemConfig;

    private static Logger logger = LoggerFactory.getLogger(DiskexploreClient.class);
    /**
     * Set by open and replaced on each reconnect. send and onClose both use it, and it is null
     * until the first connection opens.
     */
    private Session session;

    @OnOpen
    public void open(Session session) {
        logger.info("开启连接: {}", session);
        this.session = session;
    }

    @OnMessage
    public void onMessage(String message) {
        ApprovalService approvalService = SpringContextHelper.getBean(ApprovalService.class);
        // The message is handled before it is logged, so a message whose handling throws is not
        // logged here.
        approvalService.handleApprovalInfo(message);
        logger.info("Server send message: " + message);
    }

    @OnClose
    public void onClose() {
        ApprovalService approvalService = SpringContextHelper.getBean(ApprovalService.class);
        logger.info("Websocket closed");
        try {
            logger.info("ApprovalService--Websocket closed！ 开始重新启动..");
            // The container comes from the closed session, and the URI is read from SystemConfig
            // through SpringContextHelper on every attempt.
            this.session.getContainer().connectToServer(approvalService.client, new URI(SpringContextHelper.getBean(SystemConfig.class).getApiGateway()));
            logger.info("ApprovalService--Websocket 重新启动成功...");
        } catch (Exception e) {
            logger.info("ApprovalService--Websocket 重新启动失败...");
            e.printStackTrace();
            // The gateway may be down for a while: the reconnect is tried again after a pause.
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(this::onClose);
        }
    }

    @OnError
    public void onError(Session session , Throwable t) {
        ApprovalService approvalService = SpringContextHelper.getBean(ApprovalService.class);
        logger.info("Websocket error!");
        try {
            logger.info("ApprovalService--Websocket error！ 开始重新启动..");
            // Closes the failed session; the close handler then reconnects once.
            session.close();
            logger.info("ApprovalService--Websocket 重新启动成功...");
        } catch (Exception e) {
            logger.info("ApprovalService--Websocket 重新启动失败...");
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the text is written through the basic remote. Any exception, including the one
     * from a null session before the first open, is logged and turned into false.
     */
    public boolean send(String message){
        try {
            session.getBasicRemote().sendText(message);
        } catch (Exception e) {
            logger.info("消息发送失败...");
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
