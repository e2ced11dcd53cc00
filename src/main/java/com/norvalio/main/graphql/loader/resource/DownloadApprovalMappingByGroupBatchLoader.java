/*
 * Resolves group ids to approval mappings with two manager queries: first the users of all
 * requested groups, then the mappings of those users. Each mapping is then routed to its user's
 * group, and approvers are deduplicated per group.
 */
package com.norvalio.main.graphql.loader.resource;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Batch loader from group id to the download approver mappings of the group's users, one per
 * approver (updateDownloadApprover writes the group's approvers as one row per member).
 */
@GraphQLDataLoader
public class DownloadApprovalMappingByGroupBatchLoader extends GraphQLBatchDataLoader<String, List<FileDownloadApprovalMapping>> {

    @Lazy
    @Autowired
    private UserManager userManager;

    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    @Override
    public List<List<FileDownloadApprovalMapping>> queryData(List<String> keys) {
        // Maps userId to groupId for every member of the requested groups; its keys feed the
        // second query, and its values route each mapping back to its group.
        Map<String, String> userGroups = new HashMap<>();
        for (User user : userManager.getByFilter("groupId#IN#" + StringUtil.join(keys))) {
            userGroups.put(user.getId(), user.getGroupId());
        }
        Map<String, Map<String, FileDownloadApprovalMapping>> byGroup = new HashMap<>();
        for (FileDownloadApprovalMapping mapping : fileDownloadApprovalMappingManager.getByFilter("userId#IN#" + StringUtil.join(userGroups.keySet()))) {
            // Mappings are keyed by approvedUserId with putIfAbsent, so the first mapping seen for
            // an approver stands: if users u1 and u2 of one group both list approver a, only the
            // row met first is kept, and LinkedHashMap keeps approvers in first-seen order.
            byGroup.computeIfAbsent(userGroups.get(mapping.getUserId()), k -> new LinkedHashMap<>())
                    .putIfAbsent(mapping.getApprovedUserId(), mapping);
        }
        Map<String, List<FileDownloadApprovalMapping>> dataMap = new HashMap<>();
        // Groups with no members or no mappings get no entry and take the empty list passed to
        // convertResult.
        byGroup.forEach((groupId, mappings) -> dataMap.put(groupId, new ArrayList<>(mappings.values())));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}
