/*
 * Spring service for Group records built on BaseManager. It adds one lookup of retail groups by
 * id.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Group;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.GroupRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupManager extends BaseManager<Group,GroupRepository> {


    /**
     * A second injected reference to the repository; getRetailGroups queries through this one
     * rather than through the inherited repository field.
     */
    @Autowired
    private GroupRepository groupRepository;


    @Override
    @Autowired
    public void setRepository(GroupRepository repository) {
        super.repository = repository;
    }


    public List<Group> getRetailGroups(String retailGroupId)
    {
        // An absent result becomes a new empty list, so callers can iterate without a null check.
        return groupRepository.findRetailGroups(retailGroupId).orElse(new ArrayList<>());
    }


}
