/*
 * Loads OrgApp rows for a batch of org ids in one query on orgId, groups them per org, and passes
 * them with the keys to convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.resource.OrgApp;
import com.norvalio.main.module.resource.OrgAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.SpringContextHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@GraphQLDataLoader
public class OrgAppBatchLoader extends GraphQLBatchDataLoader<String, List<OrgApp>> {

    /**
     * The OrgAppManager bean is fetched from SpringContextHelper on every call rather than held in
     * an injected field.
     */
    @Override
    public List<List<OrgApp>> queryData(List<String> keys) {
        //orgId作为key，批量进行数据查询,返回一个对应List,要求返回的顺序与key一致
        OrgAppManager orgAppManager = SpringContextHelper.getBean(OrgAppManager.class);
        // ORG-APP 数据
        List<OrgApp> orgApps = orgAppManager.getByFilter("orgId#IN#" + StringUtil.join(keys));

        // An org with no rows gets no map entry.
        Map<String, List<OrgApp>> collect = orgApps.stream().collect(Collectors.groupingBy(OrgApp::getOrgId));

        return convertResult(keys, collect, new ArrayList<>());
    }
}
