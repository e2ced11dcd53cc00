/*
 * Forwards every body sent to the in-memory seda:syncfile queue onto the "storage" Hazelcast
 * topic.
 */
package com.norvalio.main.center.storage;

import org.apache.camel.builder.RouteBuilder;

public class DirectoryUploadRouter extends RouteBuilder {

    public DirectoryUploadRouter(){
    }

    @Override
    public void configure() {
        from("seda:syncfile").to("hazelcast-topic:storage?hazelcastInstanceName=norvalio_hazelcast");
    }
}
