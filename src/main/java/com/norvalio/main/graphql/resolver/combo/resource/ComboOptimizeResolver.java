/*
 * Resolves the optimizePackage field of a ComboOptimize row. It forwards the row's optimize id
 * with the environment to its loader and returns the loader's future of an OptimizePackage
 * untouched.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboOptimize;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.graphql.loader.combo.ComboOptimizeBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboOptimizeResolver implements GraphQLResolver<ComboOptimize> {

    @Autowired
    private ComboOptimizeBatchLoader comboOptimizeBatchLoader;

    /**
     * Only the optimize id is read from the row; no other row data plays a part in the lookup.
     */
    public CompletableFuture<OptimizePackage> optimizePackage(ComboOptimize comboOptimize, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboOptimizeBatchLoader.loadData(comboOptimize.getOptimizeId(),dataFetchingEnvironment);
    }

}
