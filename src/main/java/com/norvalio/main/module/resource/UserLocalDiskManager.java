/*
 * Writes a history record for a local disk expansion package owned by a user or group. It resolves
 * the package, the user and the group by id and fills a UserResourceHistory from them. The package
 * must exist because its name and remark are read directly. A missing user or group gives an empty
 * name.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.model.resource.UserLocalDisk;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserLocalDiskRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.LocalDiskPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserLocalDiskManager extends ResourceManager<UserLocalDisk, UserLocalDiskRepository> {

    /**
     * Spring calls this setter with the local disk repository and stores it in the field inherited
     * from ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserLocalDiskRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserLocalDisk s){
        // The helper managers are fetched from the Spring context each time this runs.
        LocalDiskPackageManager localDiskPackageManager = SpringContextHelper.getBean(LocalDiskPackageManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        LocalDiskPackage localDiskPackage = localDiskPackageManager.getById(s.getLocalDiskPackageId());
        User user = userManager.getById(s.getUserId());
        // The group depends on whether the user exists. A found user supplies its group id. A
        // missing user makes the target id serve as the group id, and if that also misses the name
        // is empty.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // This single timestamp becomes both the end and the creation time, closing the span that
        // began at the resource's creation.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO09");
        userResourceHistory.setResourceType("本地磁盘扩展");
        userResourceHistory.setResourceId(s.getLocalDiskPackageId());
        userResourceHistory.setResourceName(localDiskPackage.getName());
        userResourceHistory.setResourceNote(localDiskPackage.getRemark());
        // Local disk packages have no server, so the server fields are blank and trial is always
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
