/*
 * Converts a user's simulation application assignment into a UserResourceHistory. It resolves the
 * parallel cloud, the application, the user and the group by id. The cloud and application records
 * are read without checks, so their ids must resolve. A missing user or group yields an empty
 * name.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserCaeApp;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserCaeAppRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserCaeAppManager extends ResourceManager<UserCaeApp, UserCaeAppRepository> {

    /**
     * Spring calls this setter with the simulation application repository and stores it in the
     * field inherited from ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserCaeAppRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserCaeApp s){
        // All four managers are fetched from the Spring context on each call rather than stored in
        // fields.
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        ParaCloud paraCloud = paraCloudManager.getById(s.getParaCloudId());
        CaeApp caeApp = caeAppManager.getById(s.getAppId());
        // When no user matches, the target id is used as the group id. Otherwise the group comes
        // from the user's own group id.
        User user = userManager.getById(s.getUserId());
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // The record runs from the assignment's creation time to this single timestamp, which also
        // becomes its creation time.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO02");
        userResourceHistory.setResourceType("远程仿真应用");
        userResourceHistory.setResourceId(s.getAppId());
        userResourceHistory.setResourceName(caeApp.getName());
        userResourceHistory.setResourceNote(caeApp.getDescription());
        // The parallel cloud's id and name are written into the server id and server name fields,
        // so those fields hold a cloud here. The trial flag is copied from the assignment.
        userResourceHistory.setWiseServerId(s.getParaCloudId());
        userResourceHistory.setWiseServerName(paraCloud.getName());
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(s.getTrial());
        userResourceHistory.setDiscount(s.getDiscount());
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    };

}
