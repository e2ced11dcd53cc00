/*
 * Turns a UserNorvaLio record into a UserResourceHistory row. It looks up the wise server the
 * record points at and the group named by its target id, then fills the row with fixed resource
 * labels, no trial and a zero discount. The repository arrives by setter injection into the
 * inherited field. The lookup managers are fetched from the Spring context on each conversion
 * rather than held as fields.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.api.model.resource.UserNorvaLio;
import com.norvalio.main.dao.resource.UserNorvaLioRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resource manager for UserNorvaLio records. Their history rows name only the target and its
 * group, never a user.
 */
@Service
public class UserNorvaLioManager extends ResourceManager<UserNorvaLio, UserNorvaLioRepository> {


    /**
     * Spring calls this setter when it wires the bean; it stores the typed repository in the field
     * the generic base class reads.
     */
    @Override
    @Autowired
    public void setRepository(UserNorvaLioRepository repository) {
        super.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserNorvaLio s) {
        WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
        RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        WiseServer wiseServer = wiseServerManager.getById(s.getWiseServerId());
        // The target id is looked up as a group id; if no group matches, the group name below
        // falls back to an empty string instead of null.
        Group group = groupManager.getById(s.getTargetId());
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId("");
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName("");
        userResourceHistory.setGroupName(group == null ? "" : group.getName());
        // The resource code and type label are the same constants for every row this class builds.
        userResourceHistory.setResourceCode("PRO05");
        userResourceHistory.setResourceType("\u4e13\u6709\u4e91");
        userResourceHistory.setResourceId(s.getWiseServerId());
        userResourceHistory.setResourceName(wiseServer.getName());
        userResourceHistory.setResourceNote("");
        userResourceHistory.setWiseServerId(s.getWiseServerId());
        userResourceHistory.setWiseServerName(wiseServer.getName());
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(false);
        userResourceHistory.setDiscount(0.0);
        // The row spans from the record's creation time to the moment of conversion, and that same
        // moment also stamps the row's own creation time.
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    }
}
