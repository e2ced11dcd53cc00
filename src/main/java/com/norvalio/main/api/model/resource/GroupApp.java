/*
 * Maps rows of table c_group_app to a JPA entity, cached by Hibernate with the read-write
 * strategy. Each row ties an appId and a targetId to a groupId and also records region, zone and
 * wiseServerId strings, billing flags, a discount, a price and four timestamps. The class only
 * stores and returns values; getters and setters do nothing beyond field access. Rows are loaded
 * through the no-argument constructor, while code building a new row can use the all-fields
 * constructor.
 */
package com.norvalio.main.api.model.resource;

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
 * Indexes cover only appId, groupId and targetId, so queries filtering on regionId, zoneId or
 * wiseServerId get no index from this mapping. The unique constraint names an id column that is
 * not declared in this class.
 */
@Entity
@Table(name = "c_group_app", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
        @Index(columnList = "appId"), @Index(columnList = "groupId"), @Index(columnList = "targetId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GroupApp extends IdColumn {
    // regionId, zoneId and wiseServerId are plain unindexed strings; nothing here checks that they
    // match each other or any other row.
    @Column
    private String regionId;
    @Column
    private String zoneId;
    @Column
    private String wiseServerId;
    @Column
    private String appId;
    @Column
    private String groupId;
    @Column
    private String targetId;
    @Column
    private String billType;
    // Both active and trial are boxed, so each can be null as well as true or false, and callers
    // must handle null before unboxing.
    @Column
    private Boolean active;
    @Column
    private Boolean trial;
    // Defaults to false only when the no-argument constructor is used; the full constructor
    // assigns whatever it is passed.
    @Column
    private Boolean startBill = false;
    // Primitive double with a 1.0 default, so it always holds a number; the full constructor
    // replaces it, so a 0.5 argument stores 0.5.
    @Column
    private double discount = 1.0;
    @Column
    private Double price;
    @Column
    private String lastOrder;
    @Column
    private Long billTime;
    @Column
    private String status;
    // Each of the four Date fields is mapped as a datetime column with TIMESTAMP precision,
    // keeping hours, minutes and seconds.
    @Column (columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lockTime;
    @Column (columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getAppId() {
        return appId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getBillType() {
        return billType;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getTrial() {
        return trial;
    }

    public Boolean getStartBill() {
        return startBill;
    }

    public double getDiscount() {
        return discount;
    }

    public Double getPrice() {
        return price;
    }

    public String getLastOrder() {
        return lastOrder;
    }

    public Long getBillTime() {
        return billTime;
    }

    public String getStatus() {
        return status;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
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

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public void setStartBill(Boolean startBill) {
        this.startBill = startBill;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setLastOrder(String lastOrder) {
        this.lastOrder = lastOrder;
    }

    public void setBillTime(Long billTime) {
        this.billTime = billTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    // Like the other Date setters, this keeps the caller's mutable Date object rather than a copy.
    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // The nineteen parameters follow the field order, with active and trial before startBill; the
    // four trailing Dates share a type, so a swapped pair still compiles.
    public GroupApp(String regionId, String zoneId, String wiseServerId, String appId, String groupId, String targetId, String billType, Boolean active, Boolean trial, Boolean startBill, double discount, Double price, String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.appId = appId;
        this.groupId = groupId;
        this.targetId = targetId;
        this.billType = billType;
        this.active = active;
        this.trial = trial;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.lockTime = lockTime;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // Used by JPA when it loads a row: the field defaults are set first and then replaced by the
    // stored values.
    public GroupApp() {
    }
}
