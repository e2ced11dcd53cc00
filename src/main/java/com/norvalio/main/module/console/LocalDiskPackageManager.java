/*
 * Spring service that gives LocalDiskPackage entities the BaseManager operations; its only own
 * code hands the matching repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.LocalDiskPackage;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.LocalDiskPackageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalDiskPackageManager extends BaseManager<LocalDiskPackage, LocalDiskPackageRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(LocalDiskPackageRepository localDiskPackageRepository) {
        this.repository = localDiskPackageRepository ;
    }

}
