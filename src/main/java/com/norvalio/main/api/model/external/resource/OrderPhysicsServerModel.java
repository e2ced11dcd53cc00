/*
 * Persists one physical-server line of an external order in c_order_physics_server_model. The row
 * records the owning order, a server template identifier, region and zone identifiers, a server
 * identifier, billing type, deployment mode, quantity, purchase months and status, with a remark
 * and a creation time. Only externalOrderId is indexed, so an order's rows are found through it
 * while region or zone filters get no index from this mapping. Values are set through the full
 * constructor or setters and returned unchanged by getters. Nothing checks that region and zone
 * agree or that any identifier exists.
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
 * The id column in the unique constraint is not declared in this class and so comes from IdColumn.
 * The externalOrderId index is non-unique, allowing several rows per order. READ_WRITE lets
 * Hibernate cache instances in its second-level cache and keep them consistent with updates made
 * through Hibernate.
 */
@Entity
@Table(name = "c_order_physics_server_model",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderPhysicsServerModel extends IdColumn {

    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 模板id
     */
    @Column
    private String appServerModelId;

    /**
     * regionId
     */
    @Column
    private String regionId;

    /**
     * zoneId
     */
    @Column
    private String zoneId;

    /**
     * 物理机id
     */
    @Column
    private String wiseServerId;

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
     * 购买时长,单位:月
     */
    @Column
    private Integer month;

    /**
     * 状态
     */
    @Column
    private String status;

    // columnDefinition fixes the column to longtext in generated DDL, so remarks exceed the
    // default String length without truncation by the schema.
    @Column(columnDefinition="longtext")
    private String remark;

    // Keeps the time of day as well as the date. The getter returns the stored Date itself, not a
    // copy.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getAppServerModelId() {
        return appServerModelId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // Boxed and may be null. Expressions such as counts * month unbox it and throw
    // NullPointerException on null.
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

    public void setAppServerModelId(String appServerModelId) {
        this.appServerModelId = appServerModelId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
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

    // Six String parameters come first: externalOrderId, appServerModelId, regionId, zoneId,
    // wiseServerId and billType. Swapping regionId and zoneId, or either with wiseServerId,
    // compiles and stores each value in the wrong column. deploy, counts and month are three
    // adjacent Integers: (…, 1, 2, 12, …) sets deploy 1, counts 2, month 12. Here month precedes
    // status.
    public OrderPhysicsServerModel(String externalOrderId, String appServerModelId, String regionId, String zoneId, String wiseServerId, String billType, Integer deploy, Integer counts, Integer month, String status, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.appServerModelId = appServerModelId;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.month = month;
        this.status = status;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA calls this constructor to create instances when loading rows. Fields declared here begin
    // null.
    public OrderPhysicsServerModel() {
    }
}
