/*
 * Turns a group account resource that is being deleted into a user resource history record for the
 * delete hook in ResourceManager. convertToHistory gets the linked user package and group through
 * beans from the Spring context. It then copies ids, names and billing fields into a new record
 * stamped with the current time.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.model.resource.GroupAccount;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.GroupAccountRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.console.UserPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupAccountManager extends ResourceManager<GroupAccount, GroupAccountRepository> {

	/**
	 * Spring calls this setter with the GroupAccountRepository bean, which fills the inherited
	 * repository field for this resource type.
	 */
	@Override
	@Autowired
	public void setRepository(GroupAccountRepository repository) {
		this.repository = repository;
	}

	@Override
	protected UserResourceHistory convertToHistory(GroupAccount resource) {
		UserPackageManager userPackageManager = SpringContextHelper.getBean(UserPackageManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		// The package is used below without a null check, so a missing package throws there;
		// deleteListenter then logs the error and saves no history.
		UserPackage userPackage = userPackageManager.getById(resource.getUserPackageId());
		Group group = groupManager.getById(resource.getGroupId());

		Date currentDate = new Date();
		UserResourceHistory userResourceHistory = new UserResourceHistory();
		// The record is kept at group level: the user fields stay empty strings and the group id
		// goes into targetId.
		userResourceHistory.setUserId("");
		userResourceHistory.setTargetId(resource.getGroupId());
		userResourceHistory.setUserName("");
		userResourceHistory.setGroupName(group == null ? "" : group.getName());
		userResourceHistory.setResourceCode("PRO11");
		userResourceHistory.setResourceType("用户包");
		userResourceHistory.setResourceId(resource.getUserPackageId());
		userResourceHistory.setResourceName(userPackage.getName());
		userResourceHistory.setResourceNote(userPackage.getRemark());
		userResourceHistory.setWiseServerId("");
		userResourceHistory.setWiseServerName("");
		userResourceHistory.setBillType(resource.getBillType());
		userResourceHistory.setTrial(false);
		userResourceHistory.setDiscount(resource.getDiscount());
		// The history covers the resource's lifetime: a resource created at 1000 ms and converted
		// at 5000 ms gets start 1000 and end 5000, and 5000 is also the record's createTime.
		userResourceHistory.setStartTime(resource.getCreateTime());
		userResourceHistory.setEndTime(currentDate);
		userResourceHistory.setCreateTime(currentDate);
		return userResourceHistory;
	}

}
