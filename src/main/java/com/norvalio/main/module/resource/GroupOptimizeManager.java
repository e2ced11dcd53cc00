/*
 * Turns a group optimize package resource that is being deleted into a user resource history
 * record for the ResourceManager delete hook. convertToHistory gets the optimize package and group
 * through beans from the Spring context. It then copies names, billing fields and the resource's
 * lifetime into a new group-level record stamped with the current time.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.resource.GroupOptimize;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.GroupOptimizeRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupOptimizeManager extends ResourceManager<GroupOptimize, GroupOptimizeRepository> {

	/**
	 * Injects the GroupOptimizeRepository bean into the inherited repository field.
	 */
	@Override
	@Autowired
	public void setRepository(GroupOptimizeRepository repository) {
		this.repository = repository;
	}

	@Override
	protected UserResourceHistory convertToHistory(GroupOptimize resource) {
		OptimizePackageManager optimizePackageManager = SpringContextHelper.getBean(OptimizePackageManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		// The package is used below without a null check; a missing package throws, and
		// deleteListenter logs the error instead of saving history.
		OptimizePackage optimizePackage = optimizePackageManager.getById(resource.getOptimizePackageId());
		Group group = groupManager.getById(resource.getGroupId());

		Date currentDate = new Date();
		UserResourceHistory userResourceHistory = new UserResourceHistory();
		userResourceHistory.setUserId("");
		userResourceHistory.setTargetId(resource.getGroupId());
		userResourceHistory.setUserName("");
		// If no group matches the resource's group id, the record still saves with an empty group
		// name.
		userResourceHistory.setGroupName(group == null ? "" : group.getName());
		userResourceHistory.setResourceCode("PRO13");
		userResourceHistory.setResourceType("算法优化包");
		userResourceHistory.setResourceId(resource.getOptimizePackageId());
		userResourceHistory.setResourceName(optimizePackage.getName());
		userResourceHistory.setResourceNote(optimizePackage.getRemark());
		userResourceHistory.setWiseServerId("");
		userResourceHistory.setWiseServerName("");
		userResourceHistory.setBillType(resource.getBillType());
		// Trial is always false for this resource type.
		userResourceHistory.setTrial(false);
		userResourceHistory.setDiscount(resource.getDiscount());
		// Start is the resource's createTime and end is now; created at 3000 ms and deleted at
		// 8000 ms gives 3000 to 8000.
		userResourceHistory.setStartTime(resource.getCreateTime());
		userResourceHistory.setEndTime(currentDate);
		userResourceHistory.setCreateTime(currentDate);
		return userResourceHistory;
	}

}
