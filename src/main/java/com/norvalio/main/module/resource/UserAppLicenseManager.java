/*
 * Builds a history record for an application license held by a user or group. It looks up the
 * license model, the user and the group by id and copies their names and notes into a new
 * UserResourceHistory. The repository comes in through setter injection, and each conversion reads
 * only the entity it is given.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.resource.UserAppLicense;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.dao.resource.UserAppLicenseRepository;
import com.norvalio.main.module.account.GroupManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.utils.SpringContextHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserAppLicenseManager extends ResourceManager<UserAppLicense, UserAppLicenseRepository> {

    /**
     * Spring calls this setter with the license repository and stores it in the field inherited
     * from ResourceManager.
     */
    @Override
    @Autowired
    public void setRepository(UserAppLicenseRepository repository) {
        this.repository = repository;
    }

    @Override
    protected UserResourceHistory convertToHistory(UserAppLicense s){
        // The three managers are fetched from the Spring context on every call instead of being
        // held in fields.
        AppLicenseModelManager appLicenseModelManager = SpringContextHelper.getBean(AppLicenseModelManager.class);
        UserManager userManager = SpringContextHelper.getBean(UserManager.class);
        GroupManager groupManager = SpringContextHelper.getBean(GroupManager.class);

        // The license model is read below without a null check, so the license id must resolve to
        // an existing record.
        AppLicenseModel appLicenseModel = appLicenseModelManager.getById(s.getLicenseId());
        User user = userManager.getById(s.getUserId());
        // If no user matches the user id, the target id is used as a group id. For example, a
        // record whose user no longer exists takes its group name from the group whose id equals
        // the target id, and gets an empty name if that lookup also misses.
        Group group = null;
        if (user == null) {
            group = groupManager.getById(s.getTargetId());
        }else{
            group = groupManager.getById(user.getGroupId());
        }

        // One timestamp fills both end time and creation time, so the record covers the span from
        // the license's creation to this conversion.
        Date currentDate = new Date();
        UserResourceHistory userResourceHistory = new UserResourceHistory();
        userResourceHistory.setUserId(s.getUserId());
        userResourceHistory.setTargetId(s.getTargetId());
        userResourceHistory.setUserName((user == null) ? "" : user.getUsername());
        userResourceHistory.setGroupName((group == null) ? "" : group.getName());
        userResourceHistory.setResourceCode("PRO14");
        userResourceHistory.setResourceType("商业软件授权");
        userResourceHistory.setResourceId(s.getLicenseId());
        userResourceHistory.setResourceName(appLicenseModel.getName());
        userResourceHistory.setResourceNote(appLicenseModel.getRemark());
        // A license has no server, so both server fields are blank and trial is fixed to false.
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
