/*
 * Stores a user's application-server record in c_user_appserver. Each record combines placement
 * data (regionId, zoneId, wiseServerId and appServerId) with the same billing state as the license
 * and bind rows. Compared with the license row it adds a trial flag, and it indexes appServerId
 * besides userId and targetId. JPA creates instances through the no-argument constructor and fills
 * them; other code can use the all-fields constructor. Getters and setters access the fields
 * directly without validation.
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
 * The three indexes cover appServerId, userId and targetId, so lookups on any one of those columns
 * can use them. READ_WRITE keeps Hibernate's second-level cache copies consistent with updates.
 */
@Entity
@Table(name = "c_user_appserver", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = {@Index(columnList = "appServerId"), @Index(columnList = "userId"), @Index(columnList = "targetId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserAppServer extends IdColumn {

    @Column
    private String regionId;

    @Column
    private String zoneId;

    @Column
    private String wiseServerId;

    @Column
    private String appServerId;

    // 属于哪个用户
    @Column
    private String userId;

    @Column
    private String targetId;

    @Column
    private String billType;

    // The value starts false only for objects built by the no-argument constructor. The Boolean
    // setter and the full constructor can still store null.
    @Column
    private Boolean startBill = false;

    // Because discount is a primitive, it is never null. It defaults to 1 and is replaced by any
    // value passed in, including 0 or a negative number.
    @Column
    private double discount = 1; //折扣

    // Price may be null, unlike discount, until something sets it.
    @Column
    private Double price; //价格

    // 使用状态
    @Column
    private Boolean active;

    // Trial has no default, so a fresh object holds null rather than false. Unboxing it in a
    // condition would throw NullPointerException.
    @Column
    private Boolean trial;

    @Column
    private String lastOrder;

    @Column
    private Long billTime;

    // Status is a free-form String; nothing here limits it to a fixed set of values.
    @Column
    private String status;

    // The four date fields are stored as full timestamps with date and time, in datetime columns.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lockTime;

    @Column(columnDefinition = "datetime")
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

    public String getAppServerId() {
        return appServerId;
    }

    public String getUserId() {
        return userId;
    }


    public String getTargetId() {
        return targetId;
    }

    public String getBillType() {
        return billType;
    }

    public Boolean getStartBill() { return startBill; }

    public double getDiscount() { return discount; }

    public Double getPrice() { return price; }


    public Boolean getActive() {
        return active;
    }

    public Boolean getTrial() {
        return trial;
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

    public Date getLockTime() { return lockTime; }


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

    public void setAppServerId(String appServerId) {
        this.appServerId = appServerId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setStartBill(Boolean startBill) {
        this.startBill = startBill;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setPrice(Double price) { this.price = price; }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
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

    public void setLockTime(Date lockTime) { this.lockTime = lockTime; }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    // The first seven parameters are all Strings, and active and trial are adjacent Booleans. A
    // swap among them compiles silently and lands values in the wrong columns. Nulls passed for
    // startBill or price are stored as is.
    public UserAppServer(String regionId, String zoneId, String wiseServerId, String appServerId, String userId,
                         String targetId, String billType, Boolean startBill, double discount, Double price,
                         Boolean active, Boolean trial, String lastOrder, Long billTime, String status, Date lockTime,
                         Date expireTime, Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.appServerId = appServerId;
        this.userId = userId;
        this.targetId = targetId;
        this.billType = billType;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.active = active;
        this.trial = trial;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.lockTime = lockTime;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA uses this constructor to instantiate the entity before filling it from a row.
    public UserAppServer() {
    }


}
