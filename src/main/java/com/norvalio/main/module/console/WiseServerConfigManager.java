/*
 * Service for WiseServerConfig entities backed by WiseServerConfigRepository, adding one lookup
 * that selects the configs matching a given server id through the inherited filter query.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.WiseServerConfig;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.WiseServerConfigRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WiseServerConfigManager extends BaseManager<WiseServerConfig, WiseServerConfigRepository> {

    /**
     * Spring calls this during bean creation, putting the concrete repository into the field
     * declared by BaseManager.
     */
    @Override
    @Autowired
    public void setRepository(WiseServerConfigRepository repository) {
        this.repository = repository;
    }

    /**
     * Builds the filter by appending the id to "wiseServerId#EQUAL#", so id "s1" gives
     * "wiseServerId#EQUAL#s1"; a null id is concatenated as the text "null".
     */
    public List<WiseServerConfig> getWiseServerConfigs(String wiseServerId) {
        return getByFilter("wiseServerId#EQUAL#" + wiseServerId);
    }
}
