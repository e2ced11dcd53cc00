/*
 * Turns a user's remote application assignment into a UserResourceHistory. It resolves the hosting
 * server, the application, the user and the owning group by id. The server and application records
 * are read without null checks, so both ids must resolve. The user and group may be missing, and
 * then their names come out empty.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserApp;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserAppRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserAppManager extends ResourceManager<UserApp, UserAppRepository> {

    /**
     * Spring calls this setter with the application repository and stores it in the field
     * inherited from ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserAppRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserApp s){
        // Helper managers are looked up from the Spring context on every call rather than
        // injected.
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        WiseServer wiseServer = wiseServerManager.getById(s.getWiseServerId());
        RdApp rdApp = rdAppManager.getById(s.getAppId());
        // A missing user changes which id is used for the group. With a user, the group comes from
        // that user's group id. Without one, the target id itself is treated as a group id.
        User user = userManager.getById(s.getUserId());
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // Start time is the assignment's creation time, while end time and record creation time
        // share this one timestamp.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO01");
        userResourceHistory.setResourceType("远程云应用");
        userResourceHistory.setResourceId(s.getAppId());
        userResourceHistory.setResourceName(rdApp.getName());
        userResourceHistory.setResourceNote(rdApp.getNote());
        // Unlike the package-based managers, this record keeps the server id and name and copies
        // the trial flag from the assignment instead of fixing it to false.
        userResourceHistory.setWiseServerId(s.getWiseServerId());
        userResourceHistory.setWiseServerName(wiseServer.getName());
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(s.getTrial());
        userResourceHistory.setDiscount(s.getDiscount());
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    };

}
