/*
 * Resolves the OrderBind field of an OrderUserBind by passing the parent's resource id and the
 * request environment to the injected loader. The loader's future is returned unchanged, so the
 * engine completes the field asynchronously.
 */
package com.norvalio.main.graphql.resolver.external.orderUserResource;

import com.norvalio.main.api.model.external.resDistribution.orderUserResource.OrderUserBind;
import com.norvalio.main.api.model.external.resource.OrderBind;
import com.norvalio.main.graphql.loader.external.orderUserResource.UserResBindBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderUserBindResolver implements GraphQLResolver<OrderUserBind> {

    @Autowired
    private UserResBindBatchLoader userResBindBatchLoader;

    /**
     * The key is the parent's resource id. No bind id is read here, so the loader decides how a
     * resource id maps to an OrderBind.
     */
    public CompletableFuture<OrderBind> orderBinds(OrderUserBind order, DataFetchingEnvironment environment) {
        return userResBindBatchLoader.loadData(order.getResourceId(), environment);
    }
}
