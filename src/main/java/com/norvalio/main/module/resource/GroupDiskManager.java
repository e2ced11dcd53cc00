/*
 * Turns a group disk package resource that is being deleted into a user resource history record
 * for the ResourceManager delete hook. convertToHistory gets the disk package and group through
 * beans from the Spring context. It then copies package names, billing fields and the resource's
 * lifetime into a new record.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.resource.GroupDisk;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.GroupDiskRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupDiskManager extends ResourceManager<GroupDisk, GroupDiskRepository> {

	/**
	 * Injects the GroupDiskRepository bean into the inherited repository field.
	 */
	@Override
	@Autowired
	public void setRepository(GroupDiskRepository repository) {
		this.repository = repository;
	}

	@Override
	protected UserResourceHistory convertToHistory(GroupDisk resource) {
		DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
		GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);
		// The package is used below without a null check; a missing package throws, and
		// deleteListenter logs the error instead of saving history.
		DiskPackage diskPackage = diskPackageManager.getById(resource.getDiskPackageId());
		Group group = groupManager.getById(resource.getGroupId());

		Date currentDate = new Date();
		UserResourceHistory userResourceHistory = new UserResourceHistory();
		// A group-level record: the user id and name stay empty, and the group id is stored as
		// targetId.
		userResourceHistory.setUserId("");
		userResourceHistory.setTargetId(resource.getGroupId());
		userResourceHistory.setUserName("");
		userResourceHistory.setGroupName(group == null ? "" : group.getName());
		userResourceHistory.setResourceCode("PRO06");
		userResourceHistory.setResourceType("区块链网盘");
		userResourceHistory.setResourceId(resource.getDiskPackageId());
		userResourceHistory.setResourceName(diskPackage.getName());
		userResourceHistory.setResourceNote(diskPackage.getRemark());
		userResourceHistory.setWiseServerId("");
		userResourceHistory.setWiseServerName("");
		userResourceHistory.setBillType(resource.getBillType());
		// Trial is copied from the resource here, while the account, link and optimize managers
		// always set it to false.
		userResourceHistory.setTrial(resource.getTrial());
		userResourceHistory.setDiscount(resource.getDiscount());
		// End and createTime share one now value, so they are always equal in the saved record.
		userResourceHistory.setStartTime(resource.getCreateTime());
		userResourceHistory.setEndTime(currentDate);
		userResourceHistory.setCreateTime(currentDate);
		return userResourceHistory;
	}

}
