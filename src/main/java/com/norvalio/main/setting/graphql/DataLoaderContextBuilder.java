/*
 * Builds the GraphQL context for each of the three entry points the kickstart servlet offers:
 * plain HTTP, websocket, and a context with no transport. Each call asks DataLoaderRegistryFactory
 * for a new registry, so loader caches and batches stay within one request or one websocket
 * context.
 */
package com.norvalio.main.setting.graphql;

import graphql.kickstart.execution.context.DefaultGraphQLContext;
import graphql.kickstart.execution.context.GraphQLContext;
import graphql.kickstart.servlet.context.DefaultGraphQLServletContext;
import graphql.kickstart.servlet.context.DefaultGraphQLWebSocketContext;
import graphql.kickstart.servlet.context.GraphQLServletContextBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives every GraphQL request (HTTP and websocket) a fresh registry of the batch loaders, so that
 * GraphQLBatchDataLoader.loadData finds its DataLoader through the DataFetchingEnvironment.
 */
@Component
public class DataLoaderContextBuilder implements GraphQLServletContextBuilder {

    @Autowired
    private DataLoaderRegistryFactory dataLoaderRegistryFactory;

    @Override
    public GraphQLContext build(HttpServletRequest request, HttpServletResponse response) {
        // The request and response are attached to the context alongside the registry, so fetchers
        // can still reach them.
        return DefaultGraphQLServletContext.createServletContext(dataLoaderRegistryFactory.create(), null)
                .with(request).with(response).build();
    }

    @Override
    public GraphQLContext build(Session session, HandshakeRequest handshakeRequest) {
        // Websocket variant: the session and the handshake request take the place of the servlet
        // request and response.
        return DefaultGraphQLWebSocketContext.createWebSocketContext(dataLoaderRegistryFactory.create(), null)
                .with(session).with(handshakeRequest).build();
    }

    @Override
    public GraphQLContext build() {
        // Used where neither a request nor a session exists; the context carries only the
        // registry.
        return new DefaultGraphQLContext(dataLoaderRegistryFactory.create(), null);
    }
}
