/*
 * Spring service for Org records built on BaseManager. It adds one lookup that returns a single
 * user matched by region and title through UserRepository.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.Org;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.OrgRepository;
import com.norvalio.main.dao.account.UserRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrgManager extends BaseManager<Org,OrgRepository> {


    @Autowired
    private RoleManager roleManager;

    @Override
    @Autowired
    public void setRepository(OrgRepository repository) {
        super.repository = repository;
    }

    @Autowired
    private UserRepository userRepository;



    public User findRegionCharger(String region, String title)
    {
        // An absent result becomes an empty list, so the stream below always has something to run
        // on.
        List<User> charger = userRepository.findOrgCharger(region,title).orElse(new ArrayList<>());
        // When several users match, the first one in the repository's order is returned. When none
        // match, the result is null.
        return charger.stream().findFirst().orElse(null);

    }



}
