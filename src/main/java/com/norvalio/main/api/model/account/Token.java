/*
 * Persists a single token string of up to 512 characters in table c_token, with an index on the
 * token column for lookups by value; the id and how it is generated come from IdColumn, and rows
 * sit in Hibernate's read-write second-level cache.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A stored token string, looked up by TokenRepository.findByToken.
 */
@Entity
@Table(name = "c_token",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "token")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Token extends IdColumn {
    @Column(length = 512)
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Token() {
    }
}
