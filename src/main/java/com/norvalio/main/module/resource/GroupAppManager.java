/*
 * Builds the history record saved when a group remote application resource is deleted, for use by
 * the ResourceManager delete hook. convertToHistory fetches the server, application, user and
 * group through beans from the Spring context. It takes the group either from the matched user or
 * from the resource's targetId, then copies names, ids and billing fields into a new record.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.RdApp;
import com.norvalio.main.api.model.console.WiseServer;
import com.norvalio.main.api.model.resource.GroupApp;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.GroupAppRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.RdAppManager;
import com.norvalio.main.module.console.WiseServerManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupAppManager extends ResourceManager<GroupApp, GroupAppRepository> {

	/**
	 * Injects the GroupAppRepository bean into the inherited repository field.
	 */
	@Override
	@Autowired
	public void setRepository(GroupAppRepository repository) {
		this.repository = repository;
	}

	@Override
	protected UserResourceHistory convertToHistory(GroupApp resource) {
		// The managers are looked up from the application context on each call rather than held in
		// fields.
		WiseServerManager wiseServerManager = SpringContextHelper.getBean(WiseServerManager.class);
		RdAppManager rdAppManager = SpringContextHelper.getBean(RdAppManager.class);
		UserManager userManager = SpringContextHelper.getBean(UserManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		// The server and application results are used below without null checks; if either is
		// missing, the call throws and deleteListenter logs the error instead of saving history.
		WiseServer wiseServer = wiseServerManager.getById(resource.getWiseServerId());
		RdApp rdApp = rdAppManager.getById(resource.getAppId());
		// The resource's group id is used as a user id here; when no user matches, the group comes
		// from targetId, otherwise from that user's own group id.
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
		// Both names fall back to an empty string when their lookup found nothing.
		userResourceHistory.setUserName(user == null ? "" : user.getUsername());
		userResourceHistory.setGroupName(group == null ? "" : group.getName());
		userResourceHistory.setResourceCode("PRO01");
		userResourceHistory.setResourceType("远程云应用");
		userResourceHistory.setResourceId(resource.getAppId());
		userResourceHistory.setResourceName(rdApp.getName());
		userResourceHistory.setResourceNote(rdApp.getNote());
		userResourceHistory.setWiseServerId(resource.getWiseServerId());
		userResourceHistory.setWiseServerName(wiseServer.getName());
		userResourceHistory.setBillType(resource.getBillType());
		// Unlike the account, link and optimize managers, trial is copied from the resource rather
		// than set to false.
		userResourceHistory.setTrial(resource.getTrial());
		userResourceHistory.setDiscount(resource.getDiscount());
		userResourceHistory.setStartTime(resource.getCreateTime());
		userResourceHistory.setEndTime(currentDate);
		userResourceHistory.setCreateTime(currentDate);
		return userResourceHistory;
	}

}
