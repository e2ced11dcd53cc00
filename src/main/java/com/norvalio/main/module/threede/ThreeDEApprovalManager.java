/*
 * Spring service that gives ThreeDEApproval records the shared BaseManager operations over their
 * repository.
 */
package com.norvalio.main.module.threede;

import com.norvalio.main.api.model.threede.ThreeDEApproval;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.threede.ThreeDEApprovalRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThreeDEApprovalManager extends BaseManager<ThreeDEApproval, ThreeDEApprovalRepository> {

    /**
     * Autowiring this overriding setter is how Spring puts the repository into the inherited
     * field.
     */
    @Override
    @Autowired
    public void setRepository(ThreeDEApprovalRepository repository) {
        this.repository = repository;
    }
}
