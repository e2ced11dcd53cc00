/*
 * Resolves the CaeApp records linked to each user and fills in each app's image URL before
 * returning them. The links for the batch are loaded first, then the apps they name, then the
 * ParaCloud records those apps belong to. Each cloud is logged into once with its stored username
 * and password to obtain a token. Every app whose cloud was found has its image URL rebuilt from
 * the cloud address, the app's icon path and that token. The per-user lists are then assembled by
 * hand in input order, with an empty list for users without links.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.module.resource.UserCaeAppManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.ParaOSHelper;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserCaeAppBatchLoader extends GraphQLBatchDataLoader<String, List<CaeApp>> {

    @Autowired
    private CaeAppManager caeAppManager;

    @Autowired
    private UserCaeAppManager userCaeAppManager;

    @Autowired
    private ParaCloudManager paraCloudManager;

    @Autowired
    private ParaOSHelper paraOSHelper;

    @Override
    public List<List<CaeApp>> queryData(List<String> userIds) {

        List<UserCaeApp> userVms = userCaeAppManager.getByFilter("userId#IN#" + StringUtil.join(userIds));
        List<CaeApp> virtualMachines = caeAppManager.getByFilter("id#IN#" + StringUtil.join(userVms.stream().map(uw1 -> uw1.getAppId()).collect(Collectors.toList())));

        List<ParaCloud> paraClouds = paraCloudManager.getByFilter("id#IN#" + StringUtil.join(virtualMachines.stream().map(ca->ca.getParaCloudId()).collect(Collectors.toList())));
        Map<String, ParaCloud> paraCloudMap = new HashMap<>();
        Map<String, String> tokenMap = new HashMap<>();
        for (ParaCloud cloud : paraClouds) {
            paraCloudMap.put(cloud.getId(), cloud);
            // Login runs once per cloud per batch, and a null bean leaves that cloud without a
            // token.
            ParaOSHelper.LoginBean bean = paraOSHelper.loginParaOS(cloud, cloud.getUsername(), cloud.getPassword());
            if (bean != null) {
                tokenMap.put(cloud.getId(), bean.getAtoken());
            }
        }

        for (CaeApp app : virtualMachines) {
            ParaCloud paraCloud = paraCloudMap.get(app.getParaCloudId());
            // An app whose cloud was not returned keeps its existing image URL.
            if (paraCloud == null) {
                continue;
            }
            // A cloud without a token produces an empty atoken parameter rather than the string
            // "null".
            app.setImgUrl("https://" + paraCloud.getAddress() + "/pcp/image/download/" + app.getIconPath() + "?atoken=" + tokenMap.getOrDefault(app.getParaCloudId(), ""));
        }

        Map<String, List<UserCaeApp>> userVmMap = userVms.stream().collect(Collectors.groupingBy(UserCaeApp::getUserId));

        // The apps were changed in place above, so the instances placed in the result carry the
        // rebuilt URL, and get(0) picks one app per id.
        Map<String, List<CaeApp>> vmMap = virtualMachines.stream().collect(Collectors.groupingBy(IdColumn::getId));
        List<List<CaeApp>> result = new ArrayList<>();
        for (String key : userIds) {
            if (userVmMap.containsKey(key)) {
                List<UserCaeApp> groupUserVm = userVmMap.get(key);
                List<CaeApp> groupVms = new ArrayList<>();
                for (UserCaeApp uw : groupUserVm) {
                    if (vmMap.containsKey(uw.getAppId())) {
                        groupVms.add(vmMap.get(uw.getAppId()).get(0));
                    }
                }

                result.add(groupVms);
            } else {
                result.add(new ArrayList<>());
            }

        }
        return result;
    }
}
