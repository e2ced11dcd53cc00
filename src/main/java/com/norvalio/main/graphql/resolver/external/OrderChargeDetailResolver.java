/*
 * Resolves the orderUser field of an OrderChargeDetail by passing the detail's target id and the
 * DataFetchingEnvironment to an injected loader and returning the loader's future OrderUser.
 */
package com.norvalio.main.graphql.resolver.external;

import com.norvalio.main.api.model.external.resDistribution.OrderChargeDetail;
import com.norvalio.main.api.model.external.resDistribution.OrderUser;
import com.norvalio.main.graphql.loader.external.OrderChargeDetailBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderChargeDetailResolver implements GraphQLResolver<OrderChargeDetail> {

    @Autowired
    private OrderChargeDetailBatchLoader orderChargeDetailBatchLoader;

    /**
     * Keyed by getTargetId(), not the detail's own id, so the link from a charge line to its user
     * runs through the target value.
     */
    public CompletableFuture<OrderUser> orderUser(OrderChargeDetail orderChargeDetail, DataFetchingEnvironment environment) {
        return orderChargeDetailBatchLoader.loadData(orderChargeDetail.getTargetId(),environment);
    }

}
