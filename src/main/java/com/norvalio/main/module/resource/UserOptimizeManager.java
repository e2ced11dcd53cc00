/*
 * Builds a history record for an optimization package assigned to a user or group. It resolves the
 * package, the user and the group by id and copies the package name and remark. The class is
 * marked deprecated. The package must resolve because it is read without a check.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.model.resource.UserOptimize;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserOptimizeRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.OptimizePackageManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 算法服务管理类
 */
@Deprecated
@Service
public class UserOptimizeManager extends ResourceManager<UserOptimize, UserOptimizeRepository> {

    /**
     * Spring calls this setter with the optimization repository and stores it in the field
     * inherited from ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserOptimizeRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserOptimize s){
        // The managers come from the Spring context on every call, not from injected fields.
        OptimizePackageManager optimizePackageManager = SpringContextHelper.getBean(OptimizePackageManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        OptimizePackage optimizePackage = optimizePackageManager.getById(s.getOptimizePackageId());
        User user = userManager.getById(s.getUserId());
        // Without a matching user, the target id is looked up as a group id. With one, the user's
        // group id decides the group name.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // One timestamp marks both the end of the span and the record's creation time. The start
        // is the assignment's creation time.
        Date currentDate = new Date();

        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO13");
        userResourceHistory.setResourceType("算法优化包");
        userResourceHistory.setResourceId(s.getOptimizePackageId());
        userResourceHistory.setResourceName(optimizePackage.getName());
        userResourceHistory.setResourceNote(optimizePackage.getRemark());
        // There is no server for this package, so both server fields are blank. Unlike the disk
        // and bandwidth managers, the trial flag is copied from the assignment.
        userResourceHistory.setWiseServerId("");
        userResourceHistory.setWiseServerName("");
        userResourceHistory.setBillType(s.getBillType());
        userResourceHistory.setTrial(s.getTrial());
        userResourceHistory.setDiscount(s.getDiscount());
        userResourceHistory.setStartTime(s.getCreateTime());
        userResourceHistory.setEndTime(currentDate);
        userResourceHistory.setCreateTime(currentDate);
        return userResourceHistory;
    };
}
