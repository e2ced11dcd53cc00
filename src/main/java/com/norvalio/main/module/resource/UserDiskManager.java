/*
 * Builds a history record for a disk package held by a user or group. It looks up the package, the
 * user and the group by id and copies the package name and remark. The package must resolve, since
 * it is read without a check. An unknown user or group leaves the matching name empty.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.model.resource.UserDisk;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserDiskRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.DiskPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserDiskManager extends ResourceManager<UserDisk, UserDiskRepository> {

    /**
     * Spring calls this setter with the disk repository and stores it in the field inherited from
     * ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserDiskRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserDisk s){
        // The managers are resolved from the Spring context at conversion time.
        DiskPackageManager diskPackageManager = SpringContextHelper.getBean(DiskPackageManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        DiskPackage diskPackage = diskPackageManager.getById(s.getDiskPackageId());
        User user = userManager.getById(s.getUserId());
        // If the user lookup misses, the target id is used as a group id. If it succeeds, the
        // user's own group id is used.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // End time and creation time share this one date, while start time comes from the disk
        // record's creation.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO06");
        userResourceHistory.setResourceType("区块链网盘");
        userResourceHistory.setResourceId(s.getDiskPackageId());
        userResourceHistory.setResourceName(diskPackage.getName());
        userResourceHistory.setResourceNote(diskPackage.getRemark());
        // A disk package has no server, so the server id and name stay blank and trial is fixed to
        // false.
        userResourceHistory.setWiseServerId("");
        userResourceHistory.setWiseServerName("");
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(false);
        userResourceHistory.setDiscount(s.getDiscount());
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    };

}
