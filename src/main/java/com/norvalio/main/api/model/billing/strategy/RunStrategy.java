/*
 * Hibernate entity for table c_run_strategy. Each row stores a strategy by name together with a
 * free-form String payload, the resourceId it applies to, a product, a strategyType, a priority,
 * an expiry and the time of its last update. Rows are indexed on name and kept in Hibernate's
 * second-level cache with READ_WRITE concurrency. It carries the same columns as SaleStrategy plus
 * resourceId, which binds a row to a single resource.
 */
package com.norvalio.main.api.model.billing.strategy;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 预留实例运行的策略扣款
 */
@Entity
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(
    name = "c_run_strategy",
    uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
    indexes = {@Index(columnList = "name")}
)
public class RunStrategy extends IdColumn {

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String getPayload() {
        return payload;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getProduct() {
        return product;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public int getPriority() {
        return priority;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    // Sets every column. priority is a primitive int and always has a value, while expireTime and
    // updateTime may be passed as null.
    public RunStrategy(String name, String descri, String payload, String resourceId, String product, String strategyType, int priority, Long expireTime, Date updateTime) {
        this.name = name;
        this.descri = descri;
        this.payload = payload;
        this.resourceId = resourceId;
        this.product = product;
        this.strategyType = strategyType;
        this.priority = priority;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
    }

    public RunStrategy() {
    }

    @Column
    private String name;

    @Column
    private String descri;

    // Stored as an opaque String, and nothing in this class parses or checks it.
    @Column
    private String payload;

    @Column
    private String resourceId;

    @Column
    private String product;

    @Column
    private String strategyType;

    @Column
    private int priority;

    // Stored as a plain Long number, unlike updateTime, which is mapped as a datetime. Its unit
    // and epoch are whatever the code that writes it uses.
    @Column
    private Long expireTime;

    // columnDefinition forces a datetime column type in generated DDL, and TemporalType.TIMESTAMP
    // keeps both the date and the time of day.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;
}
