/*
 * Resolves the diskPackage field of a ComboDisk row. The row's disk id and the environment go to
 * its loader, whose future of a DiskPackage is returned as is.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboDisk;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.graphql.loader.combo.ComboDiskBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboDiskResolver implements GraphQLResolver<ComboDisk> {

    @Autowired
    private ComboDiskBatchLoader comboDiskBatchLoader;

    /**
     * The method name must stay diskPackage to match the schema field kickstart binds it to.
     */
    public CompletableFuture<DiskPackage> diskPackage(ComboDisk combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboDiskBatchLoader.loadData(combo.getDiskId(),dataFetchingEnvironment);
    }

}
