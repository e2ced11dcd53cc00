/*
 * Resolves the queryCriterias field of the GraphQL DataPerm type by keying a Spring-injected
 * loader with the data permission's id and returning the loader's future list of QueryCriteria
 * records.
 */
package com.norvalio.main.graphql.resolver.account;

import com.norvalio.main.api.model.account.dataperm.DataPerm;
import com.norvalio.main.api.model.account.dataperm.QueryCriteria;
import com.norvalio.main.graphql.loader.account.DataPermQueryCriteriaBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataPermResolver implements GraphQLResolver<DataPerm> {

    @Autowired
    private DataPermQueryCriteriaBatchLoader dataPermQueryCriteriaBatchLoader;

    /**
     * The method name must stay queryCriterias to match the schema field it binds to; the
     * DataFetchingEnvironment is forwarded untouched to the loader.
     */
    public CompletableFuture<List<QueryCriteria>> queryCriterias(DataPerm dataPerm, DataFetchingEnvironment environment) {
        return this.dataPermQueryCriteriaBatchLoader.loadData(dataPerm.getId(), environment);
    }

}
