/*
 * Resolves the OrderLink field of an OrderUserLink by passing the parent's resource id and the
 * request environment to the injected loader. The loader's future is returned for the engine to
 * complete.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserLink;
import com.norvalio.main.api.model.external.resource.OrderLink;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResLinkBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserLinkResolver implements GraphQLResolver<OrderUserLink> {

    @Autowired
    private UserResLinkBatchLoader userResLinkBatchLoader;

    /**
     * Nothing is awaited here, so the calling thread is not blocked. The value arrives when the
     * loader completes the returned future.
     */
    public CompletableFuture<OrderLink> orderLinks(OrderUserLink order, DataFetchingEnvironment environment) {
        return userResLinkBatchLoader.loadData(order.getResourceId(), environment);
    }
}
