/*
 * Subscribes to the "storage" Hazelcast topic of the named instance. It turns each received
 * message into its string form and passes that string to ResourceDownloader's download method.
 */
package com.norvalio.main.center.storage;

import com.hazelcast.topic.impl.DataAwareMessage;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;

public class DirectoryDownloadRouter extends RouteBuilder {
    CamelContext context;

    @Override
    public void configure() throws Exception {
        from("hazelcast-topic:storage?hazelcastInstanceName=norvalio_hazelcast")
                .process(new Processor() {
                    @Override
                    public void process(Exchange exchange) throws Exception {
                        Object obj=exchange.getIn().getBody();
                        // Topic messages arrive wrapped; the payload's toString becomes a String
                        // body for the bean call.
                        DataAwareMessage dataAwareMessage=(DataAwareMessage)obj;
                        exchange.getMessage().setBody(dataAwareMessage.getMessageObject().toString(),String.class);
                    }
                })
                .bean(new ResourceDownloader(), "download");
    }
}
