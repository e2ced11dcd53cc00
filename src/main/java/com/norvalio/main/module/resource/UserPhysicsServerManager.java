/*
 * Converts a UserPhysicsServer record into a UserResourceHistory row. It resolves the wise server,
 * the physics server, the user and a group through managers fetched from the Spring context.
 * Unlike the para cloud and NorvaLio conversions, it names a user when one exists and copies the
 * trial flag and discount from the record instead of fixing them. The end and creation times both
 * take the moment of conversion.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.PhysicsServer;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserPhysicsServer;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserPhysicsServerRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.PhysicsServerManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPhysicsServerManager extends ResourceManager<UserPhysicsServer, UserPhysicsServerRepository> {
    /**
     * Setter injection places the concrete repository into the field declared by the base class.
     */
    @Override
    @Autowired
    public void setRepository(UserPhysicsServerRepository repository) {
        super.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserPhysicsServer s) {

        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        PhysicsServerManager physicsServerManager = SpringContextHelper.getBean(PhysicsServerManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        WiseServer wiseServer = wiseServerManager.getById(s.getWiseServerId());
        PhysicsServer physicsServer = physicsServerManager.getById(s.getAppServerId());
        User user = userManager.getById(s.getUserId());
        // The group comes from the user's own group id when the user exists, and from the record's
        // target id otherwise. For example, a record whose user id matches no user falls back to
        // the group named by its target id.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        } else {
            group = groupManager.getById(user.getGroupId());
        }

        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        // The raw user id is kept even when no user matched, while the user name then falls back
        // to an empty string.
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName(user == null ? "" : user.getUsername());
        userResourceHistory.setGroupName(group == null ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO08");
        userResourceHistory.setResourceType("\u7269\u7406\u4e91\u684c\u9762");
        userResourceHistory.setResourceId(s.getAppServerId());
        // The resource is labelled with the physics server's host name and note, not a display
        // name.
        userResourceHistory.setResourceName(physicsServer.getHostName());
        userResourceHistory.setResourceNote(physicsServer.getNote());
        userResourceHistory.setWiseServerId(s.getWiseServerId());
        userResourceHistory.setWiseServerName(wiseServer.getName());
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(s.getTrial());
        userResourceHistory.setDiscount(s.getDiscount());
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    }
}
