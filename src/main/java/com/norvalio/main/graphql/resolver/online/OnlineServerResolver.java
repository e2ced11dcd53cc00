/*
 * Fills the model and user fields of an OnlineServer. kickstart-tools matches each method name to
 * a schema field and calls it with the server as the source. Each method hands one id from that
 * server to its loader and returns the loader's future as is.
 */
package com.norvalio.main.graphql.resolver.online;

import com.norvalio.main.api.model.online.OnlineServer;
import com.norvalio.main.api.model.online.OnlineServerModel;
import com.norvalio.main.api.model.online.OnlineUser;
import com.norvalio.main.graphql.loader.online.OnlineServerBatchLoader;
import com.norvalio.main.graphql.loader.online.OnlineUserBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnlineServerResolver implements GraphQLResolver<OnlineServer> {

    @Autowired
    private OnlineServerBatchLoader onlineServerBatchLoader;

    @Autowired
    private OnlineUserBatchLoader onlineUserBatchLoader;

    /**
     * Looks up by the model id held on the server, so many servers can resolve to one model.
     */
    public CompletableFuture<OnlineServerModel> onlineServerModel(OnlineServer onlineServer, DataFetchingEnvironment dfe) {
        return onlineServerBatchLoader.loadData(onlineServer.getModelId(), dfe);
    }

    /**
     * Keys on the server's own id to gather its list of users.
     */
    public CompletableFuture<List<OnlineUser>> onlineUsers(OnlineServer onlineServer, DataFetchingEnvironment dfe) {
        return onlineUserBatchLoader.loadData(onlineServer.getId(), dfe);
    }
}
