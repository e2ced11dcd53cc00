/*
 * Loads the OrgCaeApp records of a batch of org ids with one manager query rather than one query
 * per org. queryData fetches every record whose orgId is among the keys and groups them by orgId.
 * It then hands the keys, the groups and a fresh empty list to convertResult from the base class.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.OrgCaeApp;
import com.norvalio.main.module.resource.OrgCaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@GraphQLDataLoader
public class OrgCaeAppBatchLoader extends GraphQLBatchDataLoader<String, List<OrgCaeApp>> {

    @Override
    public List<List<OrgCaeApp>> queryData(List<String> keys) {
        // The manager is looked up from the Spring context on each call instead of being injected
        // as a field.
        OrgCaeAppManager orgCaeAppManager = SpringContextHelper.getBean(OrgCaeAppManager.class);
        List<OrgCaeApp> orgCaeApps = orgCaeAppManager.getByFilter("orgId#IN#" + StringUtil.join(keys));
        Map<String, List<OrgCaeApp>> collect = orgCaeApps.stream().collect(Collectors.groupingBy(OrgCaeApp::getOrgId));
        return convertResult(keys, collect, new ArrayList<>());
    }

}
