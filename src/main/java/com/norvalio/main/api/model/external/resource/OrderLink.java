/*
 * Persists one link line of an external order: owning order, link identifier, billing type,
 * deployment mode, quantity, status and purchase months, plus a remark and a creation time. A row
 * is filled through the full constructor or through setters, and each getter returns exactly what
 * was stored. No method validates input or computes a value. Because the order column is indexed
 * but not unique, an order's links are read as a set of rows sharing one externalOrderId.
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
 * Maps to c_order_link. The id column in the unique constraint is not declared here and so relies
 * on IdColumn. The non-unique index on externalOrderId serves lookups of all rows for one order.
 * READ_WRITE caching lets Hibernate serve repeated reads from its second-level cache while keeping
 * writes made through Hibernate consistent.
 */
@Entity
@Table(name = "c_order_link",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderLink extends IdColumn{

    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 链路id
     */
    @Column
    private String linkId;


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


    // longtext is written as-is into the DDL, so remark does not get the default 255-character
    // limit of a String column.
    @Column(columnDefinition="longtext")
    private String remark;

    // Keeps date and time of day. The getter returns the stored Date reference itself, so edits to
    // it reach the entity.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // May be null for rows without a quantity; unboxing to int then throws NullPointerException.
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

    public void setLinkId(String linkId) {
        this.linkId = linkId;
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

    // Takes status before month, as OrderDisk does. deploy and counts are adjacent Integers:
    // passing (…, 2, 5, …) sets deploy 2 and counts 5, and reversing them compiles without
    // complaint.
    public OrderLink(String externalOrderId, String linkId, String billType, Integer deploy, Integer counts, String status, Integer month, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.linkId = linkId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.status = status;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // The no-argument constructor lets JPA create instances while loading rows. Fields declared
    // here stay null until set.
    public OrderLink() {
    }
}
