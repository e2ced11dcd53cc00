/*
 * Builds the history record saved when a group simulation application resource is deleted, for use
 * by the ResourceManager delete hook. convertToHistory fetches the ParaCloud, application, user
 * and group through beans from the Spring context. It takes the group from the matched user or
 * from targetId, then fills a new record stamped with the current time.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.paracloud.CaeApp;
import com.norvalio.main.api.model.paracloud.ParaCloud;
import com.norvalio.main.api.model.resource.GroupCaeApp;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.GroupCaeAppRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.paracloud.CaeAppManager;
import com.norvalio.main.module.paracloud.ParaCloudManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupCaeAppManager extends ResourceManager<GroupCaeApp, GroupCaeAppRepository> {

	/**
	 * Injects the GroupCaeAppRepository bean into the inherited repository field.
	 */
	@Override
	@Autowired
	public void setRepository(GroupCaeAppRepository repository) {
		this.repository = repository;
	}

	@Override
	protected UserResourceHistory convertToHistory(GroupCaeApp resource) {
		ParaCloudManager paraCloudManager = SpringContextHelper.getBean(ParaCloudManager.class);
		CaeAppManager caeAppManager = SpringContextHelper.getBean(CaeAppManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		// The ParaCloud and application results are used below without null checks; a missing one
		// throws, and deleteListenter logs the error and saves no history.
		ParaCloud paraCloud = paraCloudManager.getById(resource.getParaCloudId());
		CaeApp caeApp = caeAppManager.getById(resource.getAppId());
		// The resource's group id is used as a user id; with no matching user, the group is looked
		// up by targetId, otherwise by the user's group id.
		User user = userManager.getById(resource.getGroupId());
		Group group = null;
		if (user == null) {
			group = groupManager.getById(resource.getTargetId());
		} else {
			group = groupManager.getById(user.getGroupId());
		}
		Date currentDate = new Date();
		UserResourceHistory userResourceHistory = new UserResourceHistory();
		userResourceHistory.setUserId(resource.getGroupId());
		userResourceHistory.setTargetId(resource.getTargetId());
		// An absent user or group leaves its name as an empty string.
		userResourceHistory.setUserName(user == null ? "" : user.getUsername());
		userResourceHistory.setGroupName(group == null ? "" : group.getName());
		userResourceHistory.setResourceCode("PRO02");
		userResourceHistory.setResourceType("远程仿真应用");
		userResourceHistory.setResourceId(resource.getAppId());
		userResourceHistory.setResourceName(caeApp.getName());
		userResourceHistory.setResourceNote(caeApp.getDescription());
		// The ParaCloud id and name go into the record's wiseServer fields, so these fields hold
		// different kinds of hosts depending on the resource type.
		userResourceHistory.setWiseServerId(resource.getParaCloudId());
		userResourceHistory.setWiseServerName(paraCloud.getName());
		userResourceHistory.setBillType(resource.getBillType());
		userResourceHistory.setTrial(resource.getTrial());
		userResourceHistory.setDiscount(resource.getDiscount());
		// Start is the resource's createTime and end is now; for a resource created at 2000 ms and
		// deleted at 9000 ms, the record spans 2000 to 9000.
		userResourceHistory.setStartTime(resource.getCreateTime());
		userResourceHistory.setEndTime(currentDate);
		userResourceHistory.setCreateTime(currentDate);
		return userResourceHistory;
	}

}
