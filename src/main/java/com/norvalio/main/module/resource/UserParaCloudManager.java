/*
 * Builds a UserResourceHistory row from a UserParaCloud record. It fetches the para cloud by id,
 * and the group named by the target id, from managers pulled out of the Spring context. It then
 * fills the row with a fixed resource code and type, no trial and a zero discount. Like the other
 * resource managers, it receives its repository through an overridden setter.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.UserParaCloud;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserParaCloudRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserParaCloudManager extends ResourceManager<UserParaCloud,UserParaCloudRepository> {
    /**
     * Injected by Spring; assigns the inherited repository field so the base class works on this
     * entity type.
     */
    @Override
    @Autowired
    public void setRepository(UserParaCloudRepository repository) {
        super.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserParaCloud s) {
        ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        ParaCloud paraCloud  = paraCloudManager.getById(s.getParaCloudId());
        Group group = groupManager.getById(s.getTargetId());
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId("");
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName("");
        // A missing group yields an empty name rather than a null.
        userResourceHistory.setGroupName(group==null?"":group.getName());
        userResourceHistory.setResourceCode("PRO07");
        userResourceHistory.setResourceType("\u4e13\u6709\u4eff\u771f\u4e91");
        userResourceHistory.setResourceId(s.getParaCloudId());
        userResourceHistory.setResourceName(paraCloud.getName());
        userResourceHistory.setResourceNote("");
        // The para cloud's id and name also fill the wise-server columns, so both pairs of columns
        // in this row hold the same values.
        userResourceHistory.setWiseServerId(s.getParaCloudId());
        userResourceHistory.setWiseServerName(paraCloud.getName());
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(false);
        userResourceHistory.setDiscount(0.0);
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    }
}
