/*
 * Persists one line of an external order for an item keyed by optimizeId, with the owning order,
 * billing type, deployment mode, quantity, status, purchase months, a remark and a creation time.
 * Rows are created with the full constructor or the empty one plus setters. Getters return stored
 * values as they are. No rule is enforced in this class, so any combination of values, including
 * nulls, can be saved as far as this mapping is concerned.
 */
package com.norvalio.main.api.model.external.resource;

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
 * Maps to c_order_optimize. The unique constraint's id column is inherited from IdColumn rather
 * than declared here. externalOrderId carries a non-unique index, so several rows per order are
 * allowed and order lookups use it. READ_WRITE enables Hibernate second-level caching that stays
 * consistent with writes made through Hibernate.
 */
@Entity
@Table(name = "c_order_optimize",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderOptimize extends IdColumn{

    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 优选ip id
     */
    @Column
    private String optimizeId;


    /**
     * 计费类型
     */
    @Column
    private String billType;

    /**
     * 部署方式
     */
    @Column
    private Integer deploy;

    /**
     * 数量
     */
    @Column
    private Integer counts;

    /**
     * 状态
     */
    @Column
    private String status;

    /**
     * 购买时长,单位:月
     */
    @Column
    private Integer month;


    // longtext goes verbatim into the DDL, so this column is not held to the default 255-character
    // String length.
    @Column(columnDefinition="longtext")
    private String remark;

    // Stores date plus time of day. The returned Date is the entity's own object, so mutating it
    // alters the entity.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getOptimizeId() {
        return optimizeId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // Null when unset. Unboxing it to int, for example in counts * month, throws
    // NullPointerException.
    public Integer getCounts() {
        return counts;
    }

    public String getStatus() {
        return status;
    }

    public Integer getMonth() {
        return month;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setOptimizeId(String optimizeId) {
        this.optimizeId = optimizeId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setDeploy(Integer deploy) {
        this.deploy = deploy;
    }

    public void setCounts(Integer counts) {
        this.counts = counts;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Argument order is status then month. deploy and counts are adjacent Integers: (…, 1, 4, …)
    // means deploy 1 and counts 4, and swapping them still compiles. externalOrderId, optimizeId
    // and billType are adjacent Strings with the same risk.
    public OrderOptimize(String externalOrderId, String optimizeId, String billType, Integer deploy, Integer counts, String status, Integer month, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.optimizeId = optimizeId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.status = status;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // A no-argument constructor lets JPA instantiate the entity on load. Every field declared here
    // is null until assigned.
    public OrderOptimize() {
    }
}
