/*
 * Resolves the physicsServers field of a PhysicsServerPool by passing the pool's own id to
 * PhysicsServerPoolServersBatchLoader, which yields a list of servers per pool.
 */
package com.norvalio.main.graphql.resolver.console;

import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.PhysicsServerPool;
import com.norvalio.main.graphql.loader.console.PhysicsServerPoolServersBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhysicsServerPoolResolver implements GraphQLResolver<PhysicsServerPool> {

    @Autowired
    private PhysicsServerPoolServersBatchLoader physicsServerPoolServersBatchLoader;

    /**
     * Each PhysicsServer in the returned list then has its nested fields resolved by
     * PhysicsServerResolver.
     */
    public CompletableFuture<List<PhysicsServer>> physicsServers(PhysicsServerPool physicsServerPool, DataFetchingEnvironment env) {
        return this.physicsServerPoolServersBatchLoader.loadData(physicsServerPool.getId(), env);
    }

}
