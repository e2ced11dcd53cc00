/*
 * Resolves the localDiskPackage field of a ComboLocalDisk row. It sends the row's disk id with the
 * environment to its loader and returns the loader's future of a LocalDiskPackage.
 */
package com.norvalio.main.graphql.resolver.combo.resource;

import com.norvalio.main.api.model.billing.combo.resource.ComboLocalDisk;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.graphql.loader.combo.ComboLocalDiskBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComboLocalDiskResolver implements GraphQLResolver<ComboLocalDisk> {

    @Autowired
    private ComboLocalDiskBatchLoader comboLocalDiskBatchLoader;

    /**
     * The key comes from getDiskId, the same getter name ComboDiskResolver uses, but here it is
     * read from a ComboLocalDisk and goes to a separate loader.
     */
    public CompletableFuture<LocalDiskPackage> localDiskPackage(ComboLocalDisk combo, DataFetchingEnvironment dataFetchingEnvironment) {
        return comboLocalDiskBatchLoader.loadData(combo.getDiskId(),dataFetchingEnvironment);
    }

}
