/*
 * Answers the cloud field of a UserParaCloud with the ParaCloud named by the record's para cloud
 * id, using the same loader CaeAppResolver uses.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.graphql.loader.console.ParaCloudIdBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserParaCloudResolver implements GraphQLResolver<UserParaCloud> {

    @Autowired
    private ParaCloudIdBatchLoader paraCloudIdBatchLoader;

    /**
     * The field is called cloud, so the method keeps that name for kickstart-tools to match;
     * ParaCloudResolver then expands the ParaCloud it yields.
     */
    public CompletableFuture<ParaCloud> cloud(UserParaCloud userParaCloud, DataFetchingEnvironment dfe) {
        return paraCloudIdBatchLoader.loadData(userParaCloud.getParaCloudId(), dfe);
    }
}
