/*
 * Hibernate entity for table c_sale_strategy, holding one configured strategy per row: its name,
 * description, a String payload, strategyType, product, priority, expiry and last update time.
 * Unlike RunStrategy it has no resourceId, so a row is not bound to a single resource. Rows are
 * indexed on name and cached in Hibernate's second-level cache with READ_WRITE concurrency.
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
 * 云主机售卖的策略扣款
 */
@Entity
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(
    name = "c_sale_strategy",
    uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
    indexes = {@Index(columnList = "name")}
)
public class SaleStrategy extends IdColumn {

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String getPayload() {
        return payload;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public String getProduct() {
        return product;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public int getPriority() {
        return priority;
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

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    // The parameter order differs from RunStrategy's constructor: here product follows
    // strategyType, and expireTime comes before priority. Calls copied between the two classes
    // must have their arguments reordered.
    public SaleStrategy(String name, String descri, String payload, String strategyType, String product, Long expireTime, int priority, Date updateTime) {
        this.name = name;
        this.descri = descri;
        this.payload = payload;
        this.strategyType = strategyType;
        this.product = product;
        this.expireTime = expireTime;
        this.priority = priority;
        this.updateTime = updateTime;
    }

    public SaleStrategy() {
    }

    @Column
    private String name;

    @Column
    private String descri;

    // Stored as an opaque String, and nothing in this class parses or checks it.
    @Column
    private String payload;

    @Column
    private String strategyType;

    @Column
    private String product;

    @Column
    private Long expireTime;

    // Primitive int, so an unset priority is 0, never null.
    @Column
    private int priority;

    // Mapped as a datetime column holding both date and time, whereas expireTime is a bare Long.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;
}
