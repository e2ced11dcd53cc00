/*
 * Produces a history record for a bandwidth package bound to a user or group. It resolves the
 * package, the user and the group by id and copies the package name and remark. The package must
 * exist because it is read without a check. Missing users and groups only produce empty names.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.model.resource.UserBind;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserBindRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.BindPackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserBindManager extends ResourceManager<UserBind, UserBindRepository> {

    /**
     * Spring calls this setter with the bind repository and stores it in the field inherited from
     * ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserBindRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserBind s){
        // The helper managers are taken from the Spring context each time a record is converted.
        BindPackageManager bindPackageManager = SpringContextHelper.getBean(BindPackageManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        BindPackage bindPackage = bindPackageManager.getById(s.getBindPackageId());
        User user = userManager.getById(s.getUserId());
        // If the user id resolves to nothing, the target id is looked up as a group. For example,
        // a deleted user's record still shows the target group's name, or an empty string if that
        // group is also gone.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // End time and creation time use the same instant, and start time is the binding's
        // creation time.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO10");
        userResourceHistory.setResourceType("网络带宽");
        userResourceHistory.setResourceId(s.getBindPackageId());
        userResourceHistory.setResourceName(bindPackage.getName());
        userResourceHistory.setResourceNote(bindPackage.getRemark());
        // A bandwidth package is not linked to a server, so both server fields are blank and trial
        // is always false.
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
