/*
 * Spring service for UserSetting records that adds one upsert helper on top of BaseManager: it
 * edits an existing setting by id or creates a new one.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.UserSettingRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSettingManager extends BaseManager<UserSetting,UserSettingRepository> {
    @Autowired
    @Override
    public void setRepository(UserSettingRepository repository) {
        this.repository = repository;
    }
    /**
     * A non-null, non-empty id loads that record through getById and overwrites its setting,
     * userId and open flag. A null or empty id builds a fresh UserSetting with the same three
     * values. Both paths persist through saveOrUpdate.
     */
    public void updateUserSetting(String id, String userId, SettingType setting,boolean open) {
        if(id != null && !id.isEmpty()) {
            UserSetting userSettingNew = this.getById(id);
            userSettingNew.setSetting(setting);
            userSettingNew.setUserId(userId);
            userSettingNew.setOpen(open);
            this.saveOrUpdate(userSettingNew);
        }else {
            UserSetting userSettingNew = new UserSetting();
            userSettingNew.setSetting(setting);
            userSettingNew.setUserId(userId);
            userSettingNew.setOpen(open);
            this.saveOrUpdate(userSettingNew);
        }
    }
}
