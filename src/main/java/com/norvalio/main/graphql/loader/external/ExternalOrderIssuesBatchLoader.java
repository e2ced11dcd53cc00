/*
 * Loads issues for many external orders in one query and returns one list per requested order id.
 * queryData fetches every issue whose externalOrderId is among the keys and groups them by that
 * id. It then passes the keys, the grouped map and a fresh empty list to the inherited
 * convertResult.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.ExternalOrderIssue;
import com.norvalio.main.module.external.ExternalOrderIssueManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderIssuesBatchLoader extends GraphQLBatchDataLoader<String, List<ExternalOrderIssue>> {
    @Autowired
    private ExternalOrderIssueManager externalOrderIssueManager;

    @Override
    public List<List<ExternalOrderIssue>> queryData(List<String> keys) {
        List<ExternalOrderIssue> externalOrderIssues = externalOrderIssueManager.getByFilter("externalOrderId#IN#" + StringUtil.join(keys));
        // groupingBy keeps each issue in the order the manager returned it, and an order id with
        // no issues gets no map entry at all.
        Map<String, List<ExternalOrderIssue>> dataMap = externalOrderIssues.stream().collect(Collectors.groupingBy(ExternalOrderIssue::getExternalOrderId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}
