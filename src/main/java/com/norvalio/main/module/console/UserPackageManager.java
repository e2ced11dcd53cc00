/*
 * Spring service for UserPackage entities that keeps all BaseManager behaviour and only wires in
 * the UserPackage repository.
 */
package com.norvalio.main.module.console;

import com.norvalio.main.api.model.console.UserPackage;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.console.UserPackageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPackageManager extends BaseManager<UserPackage, UserPackageRepository> {

    /**
     * Spring calls this setter at wiring time, storing the repository bean in the inherited field.
     */
    @Autowired
    @Override
    public void setRepository(UserPackageRepository userPackageRepository) {
        this.repository = userPackageRepository ;
    }

}
