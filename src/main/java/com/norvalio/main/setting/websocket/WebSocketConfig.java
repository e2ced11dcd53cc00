/*
 * Registers two WebSocket endpoints, /online and /heartbeat, each with its own handler instance.
 */
package com.norvalio.main.setting.websocket;

import com.norvalio.main.center.monitor.HeartbeatWebSocketHandler;
import com.norvalio.main.center.online.OnlineWebSocketHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * WebSocket配置类
 * 
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    /**
     * The second addHandler extends the same registration, so the any-origin setting and the
     * HandshakeInterceptor apply to both paths. The handlers are created with new here, not taken
     * from the Spring context.
     */
    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        /***
         * 可以注册多个handler，用于不同的用途
         * setAllowedOrigins("*")表示允许所有人连接
         *   即允许所有来源
         */
        registry.addHandler(
                new OnlineWebSocketHandler(), "/online")
                .addHandler(
                        new HeartbeatWebSocketHandler(), "/heartbeat"
                ).setAllowedOrigins("*").addInterceptors(new HandshakeInterceptor());
    }

}
