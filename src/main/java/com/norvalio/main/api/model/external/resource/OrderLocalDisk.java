/*
 * Persists one local-disk line of an external order in c_order_local_disk. Besides the owning
 * order, the disk identifier, billing type, deployment mode, quantity, status and purchase months,
 * each row carries parentResourceId, the identifier of a resource the disk belongs to. Only
 * externalOrderId is indexed, so searching by parentResourceId gets no help from this mapping's
 * index. The id column in the unique constraint comes from IdColumn, and READ_WRITE puts instances
 * in Hibernate's second-level cache. Every accessor reads or writes one field unchanged, and
 * nothing validates or derives values.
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
 * 本地磁盘
 */
@Entity
@Table(name = "c_order_local_disk",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderLocalDisk extends IdColumn {

    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 本地磁盘id
     */
    @Column
    private String diskId;

    /**
     * 所属资源id
     */
    @Column
    private String parentResourceId;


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


    // The column type is forced to longtext in generated DDL, so remark is not limited to the
    // default string column length.
    @Column(columnDefinition="longtext")
    private String remark;

    // Holds date and time together. The getter exposes the same mutable Date the entity stores.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getDiskId() {
        return diskId;
    }

    // Plain stored identifier. No relationship mapping ties it to another entity, so nothing here
    // checks that the resource exists.
    public String getParentResourceId() {
        return parentResourceId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // Boxed and possibly null; unboxing, as in counts * month, throws NullPointerException when
    // unset.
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

    public void setParentResourceId(String parentResourceId) {
        this.parentResourceId = parentResourceId;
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

    // Four String parameters lead, externalOrderId, diskId, parentResourceId and billType, so
    // passing diskId and parentResourceId in swapped order compiles and stores them in the wrong
    // columns. deploy and counts likewise share the Integer type. Status precedes month.
    public OrderLocalDisk(String externalOrderId, String diskId, String parentResourceId, String billType, Integer deploy, Integer counts, String status, Integer month, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.diskId = diskId;
        this.parentResourceId = parentResourceId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.status = status;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA creates instances through this constructor when reading rows. All fields declared here
    // start null.
    public OrderLocalDisk() {
    }
}
