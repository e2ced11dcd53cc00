/*
 * Stores the login of one account issued for an external order and, once linked, the id of the
 * matching local user. externalOrderId is indexed but not unique, so several accounts of one order
 * can be fetched together through that index.
 */
package com.norvalio.main.api.model.external.resDistribution;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An account handed out for an external order; userId is the local user once connected
 * (empty string before).
 */
@Entity
@Table(name = "c_order_user", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
}, indexes = {@Index(columnList = "externalOrderId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OrderUser extends IdColumn {

    @Column
    private String externalOrderId;

    @Column
    private String username;

    @Column
    private String password;

    // Plain string, not a relation, so it is not checked against the user table.
    @Column
    private String userId;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUserId() {
        return userId;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // super() runs IdColumn's constructor, which leaves id null so the generator assigns a UUID on
    // insert.
    public OrderUser() {
        super();
    }
}
