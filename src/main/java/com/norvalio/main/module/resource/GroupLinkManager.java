/*
 * Turns a group link package resource that is being deleted into a user resource history record
 * for the ResourceManager delete hook. convertToHistory gets the link package and group through
 * beans from the Spring context. It then copies names, billing fields and the resource's lifetime
 * into a new group-level record.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.console.LinkPackage;
import com.norvalio.main.api.model.resource.GroupLink;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.GroupLinkRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.console.LinkPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupLinkManager extends ResourceManager<GroupLink, GroupLinkRepository> {

	/**
	 * Injects the GroupLinkRepository bean into the inherited repository field.
	 */
	@Override
	@Autowired
	public void setRepository(GroupLinkRepository repository) {
		this.repository = repository;
	}

	@Override
	protected UserResourceHistory convertToHistory(GroupLink resource) {
		LinkPackageManager linkPackageManager = SpringContextHelper.getBean(LinkPackageManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		// The package is used below without a null check, so a missing package throws;
		// deleteListenter catches it, logs it and saves no history.
		LinkPackage linkPackage = linkPackageManager.getById(resource.getLinkPackageId());
		Group group = groupManager.getById(resource.getGroupId());

		Date currentDate = new Date();
		UserResourceHistory userResourceHistory = new UserResourceHistory();
		// User fields stay empty strings and the group id goes into targetId, which makes this a
		// group-level record.
		userResourceHistory.setUserId("");
		userResourceHistory.setTargetId(resource.getGroupId());
		userResourceHistory.setUserName("");
		userResourceHistory.setGroupName(group == null ? "" : group.getName());
		userResourceHistory.setResourceCode("PRO12");
		userResourceHistory.setResourceType("专线链路");
		userResourceHistory.setResourceId(resource.getLinkPackageId());
		userResourceHistory.setResourceName(linkPackage.getName());
		userResourceHistory.setResourceNote(linkPackage.getRemark());
		userResourceHistory.setWiseServerId("");
		userResourceHistory.setWiseServerName("");
		userResourceHistory.setBillType(resource.getBillType());
		// Trial is always false for this resource type, whatever the resource holds.
		userResourceHistory.setTrial(false);
		userResourceHistory.setDiscount(resource.getDiscount());
		// A resource created at 1000 ms and converted at 4000 ms is recorded with start 1000, end
		// 4000 and createTime 4000.
		userResourceHistory.setStartTime(resource.getCreateTime());
		userResourceHistory.setEndTime(currentDate);
		userResourceHistory.setCreateTime(currentDate);
		return userResourceHistory;
	}

}
