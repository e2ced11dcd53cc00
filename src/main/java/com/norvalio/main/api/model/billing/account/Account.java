/*
 * Persists one balance per target as a JPA entity in table c_account, indexed on targetId and kept
 * in Hibernate's second-level cache with read-write concurrency. Callers read and replace the
 * balance through the plain accessors; nothing here adds to or subtracts from it.
 */
package com.norvalio.main.api.model.billing.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_account", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) }, indexes = @Index(columnList = "targetId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Account extends IdColumn {

    @Column
    private String targetId;
    @Column
    private Double balance;

    public String getTargetId() {
        return targetId;
    }

    public Double getBalance() {
        return balance;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setBalance(final Double balance) {
        this.balance = balance;
    }

    // Stores both arguments as given; a null balance stays null rather than becoming zero.
    public Account(final String targetId, final Double balance) {
        super();
        this.targetId = targetId;
        this.balance = balance;
    }

    public Account() {
        super();
    }
}
