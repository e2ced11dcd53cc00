/*
 * Turns the approver's user id on a FileDownloadApprovalMapping into a string by forwarding it to
 * the user name loader. kickstart-tools calls approvedUserName for the field of that name and
 * finishes the field when the returned future completes.
 */
package com.norvalio.main.graphql.resolver.resource;

import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.graphql.loader.common.UserNameBatchLoader;

import graphql.kickstart.tools.GraphQLResolver;
import graphql.schema.DataFetchingEnvironment;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileDownloadApprovalMappingResolver implements GraphQLResolver<FileDownloadApprovalMapping> {

    @Autowired
    private UserNameBatchLoader userNameBatchLoader;

    /**
     * Only the approved user id is read from the mapping; no other field feeds the lookup.
     */
    public CompletableFuture<String> approvedUserName(FileDownloadApprovalMapping fileDownloadApprovalMapping, DataFetchingEnvironment dfe) {
        return userNameBatchLoader.loadData(fileDownloadApprovalMapping.getApprovedUserId(), dfe);
    }
}
