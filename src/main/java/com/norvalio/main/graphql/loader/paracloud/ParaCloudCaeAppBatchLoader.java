/*
 * Collects the CAE apps of many para clouds with one query filtered on paraCloudId, then splits
 * them per cloud.
 */
package com.norvalio.main.graphql.loader.paracloud;

import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Batch loader from para cloud id to all CAE apps of that cloud.
 */
@GraphQLDataLoader
public class ParaCloudCaeAppBatchLoader extends GraphQLBatchDataLoader<String, List<CaeApp>> {

    @Autowired
    private CaeAppManager caeAppManager;

    @Override
    public List<List<CaeApp>> queryData(List<String> keys) {
        List<CaeApp> caeApps = this.caeAppManager.getByFilter("paraCloudId#IN#" + StringUtil.join(keys));
        // groupingBy keeps query order inside each cloud's list; a cloud with no apps has no map
        // entry, so it takes the empty list passed as convertResult's third argument.
        Map<String, List<CaeApp>> dataMap = caeApps.stream()
                .collect(Collectors.groupingBy(CaeApp::getParaCloudId));
        return convertResult(keys, dataMap, new ArrayList<>());
    }
}
