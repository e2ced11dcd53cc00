/*
 * Spring service for Region entities that keeps all BaseManager behaviour and only wires in the
 * Region repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.Region;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.RegionRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegionManager extends BaseManager<Region, RegionRepository> {

    /**
     * Spring calls this setter at wiring time with the repository bean.
     */
    @Autowired
    @Override
    public void setRepository(RegionRepository regionRepository) {
        this.repository = regionRepository ;
    }

}
