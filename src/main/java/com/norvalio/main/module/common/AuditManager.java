/*
 * Spring service for Audit records that takes all its behaviour from BaseManager and only wires in
 * the Audit repository.
 */
package com.norvalio.main.module.common;

import com.norvalio.main.api.model.common.Audit;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.AuditRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditManager extends BaseManager<Audit, AuditRepository> {

    /**
     * Spring invokes this setter with the injected repository bean.
     */
    @Autowired
    @Override
    public void setRepository(AuditRepository auditRepository) {
        this.repository = auditRepository ;
    }
}
