/*
 * Holds an income amount per target as a JPA entity in table c_income, indexed on targetId and
 * cached read-write in Hibernate's second-level cache.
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
@Table(name = "c_income", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) }, indexes = @Index(columnList = "targetId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Income extends IdColumn {
    /**
     * 收入者
     */
    @Column
    private String targetId;

    /**
     * 金额
     */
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

    // Replaces the amount outright rather than adding to it.
    public void setBalance(final Double balance) {
        this.balance = balance;
    }

    // Stores both values as given; targetId has no uniqueness constraint, so several Income rows
    // may exist for one target.
    public Income(final String targetId, final Double balance) {
        super();
        this.targetId = targetId;
        this.balance = balance;
    }

    public Income() {
        super();
    }
}
