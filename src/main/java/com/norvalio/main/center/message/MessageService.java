/*
 * Bridges a cluster-wide Hazelcast reliable topic to an in-process Reactor stream of Message
 * objects. sendWebSocketMessage serialises a Message to JSON and publishes it on the topic.
 * onMessage receives every topic message, including this node's own, deserialises it and pushes it
 * into the sink that createPublisher captured. getPublisher exposes the resulting hot stream. run
 * must finish before any send, because websocketChannel is only assigned there.
 */
package com.norvalio.main.center.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.MessageListener;
import com.norvalio.main.api.model.common.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

import reactor.core.publisher.ConnectableFlux;
import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;

@Service
public class MessageService implements ApplicationRunner, MessageListener<String> {

    private Logger logger = LoggerFactory.getLogger(MessageService.class);

    //发送webSocket消息队列
    public final static String WS_MSG_TOPIC = "websocket";
    private ITopic<String> websocketChannel;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Hot stream: a subscriber sees only the messages emitted after it subscribes.
     */
    private Flux<Message> publisher;
    private FluxSink<Message> emitter;

    public void run(ApplicationArguments args) throws Exception {
        //获取内部消息队列
        websocketChannel = hazelcastInstance.getReliableTopic(WS_MSG_TOPIC);
        //监听内部消息队列数据
        websocketChannel.addMessageListener(this);
        //启动消息广播
        createPublisher();
    }

    public void createPublisher() {
        // BUFFER queues messages without bound when downstream demand lags, instead of dropping
        // them. The create callback runs on first subscription, so emitter stays null until
        // connect() below.
        Flux<Message> messageUpdateFlux = Flux.create((emitter) -> {
            this.emitter = emitter;
        }, FluxSink.OverflowStrategy.BUFFER);

        ConnectableFlux<Message> connectableFlux = messageUpdateFlux.share().publish();
        // connect() subscribes at once, which runs the create callback and sets emitter, so
        // onMessage can emit as soon as this method returns.
        connectableFlux.connect();
        publisher = connectableFlux;
    }


    //往内部消息队列发送消息
    public void sendWebSocketMessage(Message message) {
        try {
            // A serialisation failure is only logged; the caller is not told that nothing was
            // published.
            websocketChannel.publish(objectMapper.writeValueAsString(message));
        } catch (JsonProcessingException e) {
            logger.error("send message to topic error: {}", e.getMessage());
        }

    }

    /**
     * 处理内部消息队列数据
     */
    public void onMessage(com.hazelcast.topic.Message<String> msg) {
        try {
            Message queueMessage = objectMapper.readValue(msg.getMessageObject(), Message.class);
            // run registers this listener before createPublisher, so a message arriving in between
            // finds emitter null and is dropped after parsing.
            if (emitter != null) {
                emitter.next(queueMessage);
            }
        } catch (Exception e) {
            logger.error("反序列化内部消息失败：" + e.getMessage());
        }
    }

    /**
     * 返回消息流
     */
    public Flux<Message> getPublisher() {
        return publisher;
    }

}
