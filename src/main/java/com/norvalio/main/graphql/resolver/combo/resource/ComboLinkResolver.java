/*
 * Resolves the linkPackage field of a ComboLink row by passing the row's link id and the
 * environment to its loader and returning that loader's future of a LinkPackage.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboLink;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.graphql.loader.combo.ComboLinkBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboLinkResolver implements GraphQLResolver<ComboLink> {

    @Autowired
    private ComboLinkBatchLoader comboLinkBatchLoader;

    /**
     * Looks up by the link id the row refers to; the row's own id is not used here.
     */
    public CompletableFuture<LinkPackage> linkPackage(ComboLink combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboLinkBatchLoader.loadData(combo.getLinkId(),dataFetchingEnvironment);
    }

}
