/*
 * Records an application server assigned to a user or group as a UserResourceHistory. It joins the
 * assignment with its hosting server, the server record, the user and the group, all fetched by
 * id. The hosting server and the application server must both exist, since their names are read
 * without checks. User and group lookups fall back to empty names.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppServer;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserAppServer;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserAppServerRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserAppServerManager extends ResourceManager<UserAppServer, UserAppServerRepository> {

    /**
     * Spring calls this setter with the application server repository and stores it in the field
     * inherited from ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserAppServerRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserAppServer s){
        // The managers come from the Spring context at call time, so this method needs a running
        // application context.
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        AppServerManager appServerManager = SpringContextHelper.getBean(AppServerManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        WiseServer wiseServer = wiseServerManager.getById(s.getWiseServerId());
        AppServer appServer = appServerManager.getById(s.getAppServerId());
        // When the user id matches nothing, the target id is tried as a group id. When the user
        // exists, the group comes from that user's own group id instead.
        User user = userManager.getById(s.getUserId());
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // A single date marks both the end and the creation of the history entry. The start is the
        // assignment's own creation time.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO04");
        userResourceHistory.setResourceType("应用服务器");
        userResourceHistory.setResourceId(s.getAppServerId());
        userResourceHistory.setResourceName(appServer.getName());
        // This record has no description source, so the note is written as an empty string. The
        // hosting server's id and name and the trial flag are still copied.
        userResourceHistory.setResourceNote("");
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
