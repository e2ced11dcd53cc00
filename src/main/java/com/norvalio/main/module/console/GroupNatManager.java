/*
 * Spring service for GroupNat entities that keeps all BaseManager behaviour and only wires in the
 * GroupNat repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.GroupNat;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.GroupNatRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupNatManager extends BaseManager<GroupNat, GroupNatRepository> {

    /**
     * Spring calls this setter at wiring time with the repository bean.
     */
    @Autowired
    @Override
    public void setRepository(GroupNatRepository groupNatRepository) {
        this.repository = groupNatRepository ;
    }
}
