package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.Setting;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.SettingRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SettingManager extends BaseManager<Setting, SettingRepository> {

    @Autowired
    @Override
    public void setRepository(SettingRepository settingRepository) {
        this.repository = settingRepository ;
    }
}
