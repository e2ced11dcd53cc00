/*
 * Spring service that gives DownloadUser records BaseManager's generic operations. Its only code
 * of its own injects DownloadUserRepository into the repository field it inherits.
 */
package com.norvalio.main.module.account;

import com.norvalio.main.api.model.account.DownloadUser;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.account.DownloadUserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DownloadUserManager extends BaseManager<DownloadUser,DownloadUserRepository> {



    @Override
    @Autowired
    public void setRepository(DownloadUserRepository repository) {
        super.repository = repository;
    }



}
