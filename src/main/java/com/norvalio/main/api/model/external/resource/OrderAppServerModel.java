/*
 * Maps each row of table c_order_app_server_model to an order for an app server model, indexed by
 * externalOrderId. Besides the common order values (bill type, deploy, counts, month, status,
 * remark, creation time), it records where the order applies through regionId, zoneId and
 * wiseServerId. All ids are plain string columns with no JPA associations, so nothing in the
 * mapping ties a zone to its region or checks that any id exists. The second-level cache runs in
 * read-write mode.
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

@Entity
@Table(name = "c_order_app_server_model", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},indexes = {@Index(columnList = "externalOrderId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderAppServerModel extends IdColumn {
    @Column
    private String externalOrderId;
    @Column
    private String appServerModelId;
    // Region and zone are independent columns, so a row can hold a zoneId that does not belong to
    // its regionId without any error from this class.
    @Column
    private String regionId;
    @Column
    private String zoneId;
    @Column
    private String wiseServerId;
    @Column
    private String billType;
    // deploy, counts and month are Integer, so each can be null, and unboxing a null value to int
    // throws NullPointerException.
    @Column
    private Integer deploy;
    @Column
    private Integer counts;
    @Column
    private Integer month;
    @Column
    private String status;
    // This column definition is copied directly into DDL and needs a database that supports
    // longtext, as MySQL does.
    @Column(columnDefinition="longtext")
    private String remark;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {return externalOrderId;}
    public String getAppServerModelId() {return appServerModelId;}
    public String getRegionId() {return regionId;}
    public String getZoneId() {return zoneId;}
    public String getWiseServerId() {return wiseServerId;}
    public String getBillType() {return billType;}
    public Integer getDeploy() {
        return deploy;
    }
    public Integer getCounts() {
        return counts;
    }
    public Integer getMonth() {
        return month;
    }
    public String getStatus() {return status;}
    public String getRemark() {return remark;}
    // Returns the stored Date object itself, so a caller's changes to it change the entity.
    public Date getCreateTime() {return createTime;}

    public void setExternalOrderId(String externalOrderId) {this.externalOrderId = externalOrderId;}
    public void setAppServerModelId(String appServerModelId) {this.appServerModelId = appServerModelId;}
    public void setRegionId(String regionId) {this.regionId = regionId;}
    public void setZoneId(String zoneId) {this.zoneId = zoneId;}
    public void setWiseServerId(String wiseServerId) {this.wiseServerId = wiseServerId;}
    public void setBillType(String billType) {this.billType = billType;}
    public void setDeploy(Integer deploy) {
        this.deploy = deploy;
    }
    public void setCounts(Integer counts) {
        this.counts = counts;
    }
    public void setMonth(Integer month) {
        this.month = month;
    }
    public void setStatus(String status) {this.status = status;}
    public void setRemark(String remark) {this.remark = remark;}
    public void setCreateTime(Date createTime) {this.createTime = createTime;}

    // The first six parameters are consecutive Strings: externalOrderId, appServerModelId,
    // regionId, zoneId, wiseServerId, billType. For example, passing zoneId before regionId
    // compiles and stores each value in the other's column, so callers must follow this exact
    // order. createTime is not defaulted and stays null if null is passed.
    public OrderAppServerModel(String externalOrderId, String appServerModelId, String regionId, String zoneId, String wiseServerId, String billType, Integer deploy, Integer counts, Integer month, String status, String remark, Date createTime) {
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
    // JPA creates loaded instances through this no-argument constructor.
    public OrderAppServerModel() {
    }
}
