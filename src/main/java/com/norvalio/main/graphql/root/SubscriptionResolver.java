/*
 * Backs the GraphQL subscription field messageChannel, streaming Message objects that come from
 * the injected message service.
 */
package com.norvalio.main.graphql.root;

import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.center.message.MessageService;

import graphql.kickstart.tools.GraphQLSubscriptionResolver;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionResolver implements GraphQLSubscriptionResolver {



    @Autowired
    private MessageService channel;


    /**
     * userId is not passed on; the stream comes only from the service's argument-free getPublisher
     * call.
     */
    Publisher<Message> messageChannel(String userId)
    {
        return channel.getPublisher();
    }


}
