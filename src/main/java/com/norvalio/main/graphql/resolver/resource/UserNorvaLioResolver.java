/*
 * Resolves the cloud field of a UserNorvaLio in GraphQL. It passes the object's WiseServer id and
 * the current fetching environment to the injected loader and returns that loader's future
 * unchanged, so the server arrives asynchronously.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.graphql.loader.console.WiseServerIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserNorvaLioResolver implements GraphQLResolver<UserNorvaLio> {



    @Autowired
    private WiseServerIdBatchLoader wiseServerIdBatchLoader;



    public CompletableFuture<WiseServer> cloud(UserNorvaLio userNorvaLio, DataFetchingEnvironment environment)
    {
        return wiseServerIdBatchLoader.loadData(userNorvaLio.getWiseServerId(),environment);
    }



}
