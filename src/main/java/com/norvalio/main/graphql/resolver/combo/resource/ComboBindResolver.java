/*
 * Resolves the bindPackage field of a ComboBind row by forwarding the row's bind id, along with
 * the environment, to its loader and returning the resulting future of a BindPackage.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboBind;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.graphql.loader.combo.ComboBindBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboBindResolver implements GraphQLResolver<ComboBind> {

    @Autowired
    private ComboBindBatchLoader comboBindBatchLoader;

    /**
     * Keyed by the referenced bind id, not the row's own id, so rows sharing a bind id ask the
     * loader for the same key.
     */
    public CompletableFuture<BindPackage> bindPackage(ComboBind combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboBindBatchLoader.loadData(combo.getBindId(),dataFetchingEnvironment);
    }

}
