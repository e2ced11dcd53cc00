/*
 * Persists one cloud-disk line of an external order in table c_order_disk: the owning order, the
 * disk identifier, billing type, deployment mode, quantity, status and purchase months, with a
 * remark and a creation time. As with the other order entities, the id column named in the unique
 * constraint comes from IdColumn, not from this class. The externalOrderId index is not unique, so
 * several disk rows can belong to one order. Hibernate's second-level cache holds instances in
 * READ_WRITE mode. Values enter through the full constructor or through setters and come back
 * unchanged through getters, with no checks.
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
 * 云硬盘
 */
@Entity
@Table(name = "c_order_disk",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderDisk extends IdColumn{

    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 云硬盘id
     */
    @Column
    private String diskId;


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


    // The column type is fixed to longtext in generated DDL, so remark length is not capped at the
    // default string column size.
    @Column(columnDefinition="longtext")
    private String remark;

    // Stored with date and time. The getter hands out the field's own Date object, not a copy.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getDiskId() {
        return diskId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // Boxed Integer, so this can be null. Arithmetic such as counts * month then fails with
    // NullPointerException on unboxing.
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

    public void setDiskId(String diskId) {
        this.diskId = diskId;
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

    // Parameter order is status then month, the reverse of OrderCaeApp. externalOrderId, diskId
    // and billType are adjacent Strings, and deploy and counts adjacent Integers, so a swapped
    // pair compiles and is stored silently.
    public OrderDisk(String externalOrderId, String diskId, String billType, Integer deploy, Integer counts, String status, Integer month, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.diskId = diskId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.status = status;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // Required by JPA so the provider can create instances when reading rows; all fields declared
    // here begin null.
    public OrderDisk() {
    }
}
