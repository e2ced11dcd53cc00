/*
 * Defines a Camel route from the direct start endpoint; a dynamic router picks each next endpoint
 * from the exchange's "path" header.
 */
package com.norvalio.main.center.process;

import org.apache.camel.builder.RouteBuilder;

public class ActivitiChannel extends RouteBuilder {
    public static final String ACT_ENDPOINT = "direct:start-activiti";

    public void configure() {
        from(ACT_ENDPOINT).dynamicRouter(header("path"));
    }
}
