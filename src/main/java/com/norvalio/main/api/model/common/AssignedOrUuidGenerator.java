package com.norvalio.main.api.model.common;

import java.io.Serializable;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Id generator of IdColumn: keeps an id the caller assigned (e.g. a remote id), makes a UUID
 * only when the id is null or empty.
 */
public class AssignedOrUuidGenerator implements IdentifierGenerator {
    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
        String id = ((IdColumn) object).getId();
        if (id != null && !id.isEmpty()) {
            return id;
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
