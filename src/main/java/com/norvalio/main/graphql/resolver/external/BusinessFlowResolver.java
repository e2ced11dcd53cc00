/*
 * Resolves the extra GraphQL fields of a BusinessFlow. The next states are read straight off the
 * flow's own state. The deploy logs and the deploying user are fetched asynchronously by handing a
 * key from the flow, together with the request's DataFetchingEnvironment, to an injected loader.
 */
package com.norvalio.main.graphql.resolver.external;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.external.flow.BusinessFlow;
import com.norvalio.main.api.model.external.flow.DeployLog;
import com.norvalio.main.api.model.external.flow.State;
import com.norvalio.main.graphql.loader.external.BusinessDeployerBatchLoader;
import com.norvalio.main.graphql.loader.external.BusinessFlowLogBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessFlowResolver implements GraphQLResolver<BusinessFlow> {

    @Autowired
    private BusinessFlowLogBatchLoader businessFlowLogBatchLoader;

    @Autowired
    private BusinessDeployerBatchLoader businessDeployerBatchLoader;

    /**
     * Runs synchronously with no null check, so a flow whose getState() returns null throws here
     * instead of yielding a null field.
     */
    public List<State.NextState> nextStates(BusinessFlow businessFlow) {
        return businessFlow.getState().getNextStates();
    }

    public CompletableFuture<List<DeployLog>> deployLogs(BusinessFlow businessFlow, DataFetchingEnvironment environment){
        return businessFlowLogBatchLoader.loadData(businessFlow.getId(),environment);
    }

    /**
     * Keyed by the flow's deployer value, not its id, so flows with the same deployer give the
     * loader the same key.
     */
    public CompletableFuture<User> deployUser(BusinessFlow businessFlow, DataFetchingEnvironment environment){
        return businessDeployerBatchLoader.loadData(businessFlow.getDeployer(),environment);
    }
}
