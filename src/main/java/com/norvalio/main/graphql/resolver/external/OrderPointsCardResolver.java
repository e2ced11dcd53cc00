/*
 * Adds an orderPointsCard field to Points. The Points id and the DataFetchingEnvironment go to an
 * injected loader, whose future yields the Card tied to that entry.
 */
package com.norvalio.main.graphql.resolver.external;

import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.api.model.external.points.Points;
import com.norvalio.main.graphql.loader.external.ExternalOrderPointsCardsBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderPointsCardResolver implements GraphQLResolver<Points> {

    @Autowired
    private ExternalOrderPointsCardsBatchLoader externalOrderPointsCardsBatchLoader;

    /**
     * Points objects reach this method from ExternalOrderResolver.pointsList, so one card lookup
     * is keyed per points id.
     */
    public CompletableFuture<Card> orderPointsCard(Points points,DataFetchingEnvironment environment){
        return externalOrderPointsCardsBatchLoader.loadData(points.getId(),environment);
    }
}
