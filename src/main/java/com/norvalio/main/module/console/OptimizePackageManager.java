/*
 * Spring service that gives OptimizePackage entities the BaseManager operations; its only own code
 * hands the matching repository to the base class.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.OptimizePackage;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.OptimizePackageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OptimizePackageManager extends BaseManager<OptimizePackage, OptimizePackageRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(OptimizePackageRepository optimizePackageRepository) {
        this.repository = optimizePackageRepository ;
    }

}
