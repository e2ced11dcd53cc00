/*
 * Spring service for BindPackage entities that keeps all BaseManager behaviour and only wires in
 * the BindPackage repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.BindPackage;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.BindPackageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BindPackageManager extends BaseManager<BindPackage, BindPackageRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(BindPackageRepository bindPackageRepository) {
        this.repository = bindPackageRepository ;
    }

}
