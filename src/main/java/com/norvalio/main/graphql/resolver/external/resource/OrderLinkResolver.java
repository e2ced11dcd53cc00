/*
 * Resolves the linkPackage field of an OrderLink to a LinkPackage by handing the order's link id
 * and the request environment to the injected loader.
 */
package com.norvalio.main.graphql.resolver.external.resource;

import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.graphql.loader.external.OrderLinkBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderLinkResolver implements GraphQLResolver<OrderLink> {

    @Autowired
    private OrderLinkBatchLoader orderLinkBatchLoader;

    /**
     * Nothing is awaited here. The loader's future is returned for the engine to complete with the
     * rest of the query.
     */
    public CompletableFuture<LinkPackage> linkPackage(OrderLink order, DataFetchingEnvironment environment) {
        return orderLinkBatchLoader.loadData(order.getLinkId(), environment);
    }

}
