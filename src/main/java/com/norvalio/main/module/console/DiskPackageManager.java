/*
 * Spring service for DiskPackage entities that keeps all BaseManager behaviour and only wires in
 * the DiskPackage repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.DiskPackage;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.DiskPackageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiskPackageManager extends BaseManager<DiskPackage, DiskPackageRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(DiskPackageRepository diskPackageRepository) {
        this.repository = diskPackageRepository ;
    }
}
