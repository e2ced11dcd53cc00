/*
 * Loads the deploy logs of each flow id in one getByFilter query on flowId. The logs are grouped
 * by flow id, and convertResult builds the per-key lists with a new empty ArrayList as its third
 * argument.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.flow.DeployLog;
import com.norvalio.main.module.external.flow.DeployLogManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description：通过流程 ID 获取部署日志
 */
@GraphQLDataLoader
public class BusinessFlowLogBatchLoader extends GraphQLBatchDataLoader<String, List<DeployLog>> {

    @Autowired
    private DeployLogManager deployLogManager;

    @Override
    public List<List<DeployLog>> queryData(List<String> keys) {
        List<DeployLog> deployLogs = deployLogManager.getByFilter("flowId#IN#" + StringUtil.join(keys));
        // groupingBy keeps the manager's order of logs within each flow and adds no entry for a
        // flow without logs. A log with a null flow id makes it throw NullPointerException.
        Map<String, List<DeployLog>> dataMap = deployLogs.stream()
                .collect(Collectors.groupingBy(DeployLog::getFlowId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}
