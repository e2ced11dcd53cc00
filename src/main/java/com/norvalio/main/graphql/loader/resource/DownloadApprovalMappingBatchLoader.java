/*
 * Loads the download approval mappings of a batch of users in one query and groups them by the
 * owning user id.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Batch loader from user id to that user's download approver mappings.
 */
@GraphQLDataLoader
public class DownloadApprovalMappingBatchLoader extends GraphQLBatchDataLoader<String, List<FileDownloadApprovalMapping>> {

    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    @Override
    public List<List<FileDownloadApprovalMapping>> queryData(List<String> keys) {
        // Filters on userId rather than id, because the keys here are user ids.
        List<FileDownloadApprovalMapping> mappings = fileDownloadApprovalMappingManager.getByFilter("userId#IN#" + StringUtil.join(keys));
        // Each user's list keeps the order the manager returned; users with no mappings have no
        // map entry and take the empty list passed as convertResult's third argument.
        Map<String, List<FileDownloadApprovalMapping>> dataMap = mappings.stream()
                .collect(Collectors.groupingBy(FileDownloadApprovalMapping::getUserId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}
