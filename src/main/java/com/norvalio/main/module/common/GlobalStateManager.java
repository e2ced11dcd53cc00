package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.GlobalState;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.GlobalStateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service for GlobalState records that keeps all BaseManager behaviour and only wires in
 * the GlobalState repository.
 */
@Service
public class GlobalStateManager extends BaseManager<GlobalState, GlobalStateRepository> {

    /**
     * Spring calls this setter at wiring time with the repository bean.
     */
    @Autowired
    @Override
    public void setRepository(GlobalStateRepository requestQueueRepository) {
        this.repository = requestQueueRepository;
    }

}
