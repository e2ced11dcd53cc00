/*
 * Persists one virtual-machine line of an external order: the owning order, a template identifier,
 * an operating system value, billing type, deployment mode, quantity, purchase months and status,
 * plus a remark and a creation time. Callers fill a row through the full constructor or through
 * setters, and each getter returns its field untouched. The os value is a free String with no
 * check against the template, so any pairing can be stored. Several rows may share one
 * externalOrderId, which is how an order lists its machines.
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
 * Maps to c_order_vm. The id column named by the unique constraint is not declared here, so it
 * relies on IdColumn. The non-unique externalOrderId index supports fetching all rows of one
 * order. READ_WRITE places instances in Hibernate's second-level cache while keeping them
 * consistent with updates made through Hibernate.
 */
@Entity
@Table(name = "c_order_vm",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderVm extends IdColumn {
    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 对应模板id
     */
    @Column
    private String templateId;

    /**
     * 操作系统
     */
    @Column
    private String os;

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
     * 购买时长，单位：月
     */
    @Column
    private Integer month;

    /**
     * 状态
     */
    @Column
    private String status;

    // longtext is written into the DDL exactly, so remarks are not bound by the default
    // 255-character String column.
    @Column(columnDefinition="longtext")
    private String remark;

    // Stores both date and time. The getter exposes the entity's own mutable Date.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getOs() {
        return os;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // Returns null for rows without a quantity. Unboxing, as in counts * month, then throws
    // NullPointerException.
    public Integer getCounts() {
        return counts;
    }

    public Integer getMonth() {
        return month;
    }

    public String getStatus() {
        return status;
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

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setOs(String os) {
        this.os = os;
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

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // externalOrderId, templateId, os and billType are adjacent Strings, so passing os and
    // templateId in swapped order compiles unnoticed. deploy, counts and month are adjacent
    // Integers: (…, 1, 2, 6, …) sets deploy 1, counts 2, month 6. Month precedes status, as in
    // OrderCaeApp.
    public OrderVm(String externalOrderId, String templateId, String os, String billType, Integer deploy, Integer counts, Integer month, String status, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.templateId = templateId;
        this.os = os;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.month = month;
        this.status = status;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA needs this no-argument constructor to create instances on load. Fields declared here
    // stay null until set.
    public OrderVm() {
    }
}
