/*
 * Spring service that gives AppLicenseModel entities the BaseManager operations; its only own code
 * hands the matching repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.AppLicenseModelRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppLicenseModelManager extends BaseManager<AppLicenseModel, AppLicenseModelRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(AppLicenseModelRepository appLicenseModelRepository) {
        this.repository = appLicenseModelRepository ;
    }

}
