/*
 * Stores a user's CAE application record in c_user_cae_app. Each record combines placement data
 * (regionId, zoneId and paraCloudId), the application's appId and a display name with the billing
 * state shared with the application-server rows, including the trial flag. Unlike those rows it
 * has no lockTime column. appId, userId and targetId are indexed. Instances come from the
 * no-argument constructor during loading, or from the all-fields constructor, and every accessor
 * reads or writes its field directly.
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
 * The three indexes let queries by appId, userId or targetId avoid scanning the whole table.
 * READ_WRITE caching keeps Hibernate's second-level cache copies consistent as rows change.
 */
@Entity
@Table(name = "c_user_cae_app", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = {@Index(columnList = "appId"), @Index(columnList = "userId"),
                @Index(columnList = "targetId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserCaeApp extends IdColumn {

    @Column
    private String regionId;

    // Name is a plain column with no unique constraint, so two rows may share the same name.
    @Column
    private String name;

    @Column
    private String zoneId;

    @Column
    private String paraCloudId;

    @Column
    private String appId;

    // 属于哪个用户
    @Column
    private String userId;

    @Column
    private String targetId;

    @Column
    private String billType;

    // Starts false only for objects built by the no-argument constructor. A null passed to the
    // setter or to the full constructor is stored as is.
    @Column
    private Boolean startBill = false;

    // Primitive, so it can never be null. It defaults to 1 and takes any value written later,
    // including 0.
    @Column
    private double discount = 1; //折扣

    @Column
    private Double price; //价格


    // 使用状态
    @Column
    private Boolean active;

    // Trial has no default and reads null until set. Unboxing that null throws
    // NullPointerException.
    @Column
    private Boolean trial;

    @Column
    private String lastOrder;

    @Column
    private Long billTime;


    // Status is an unchecked String, so any text may be stored in it.
    @Column
    private String status;

    // The three date fields keep both date and time as TIMESTAMP values in datetime columns.
    // expireTime is the only time limit this row carries.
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

    public String getName() {
        return name;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getParaCloudId() {
        return paraCloudId;
    }

    public String getAppId() {
        return appId;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setParaCloudId(String paraCloudId) {
        this.paraCloudId = paraCloudId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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


    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    // The first eight parameters are all Strings (regionId through billType), and active and trial
    // sit next to each other as Booleans. A misordered argument compiles without error and stores
    // the value in the wrong column.
    public UserCaeApp(String regionId, String name, String zoneId, String paraCloudId, String appId, String userId,
                      String targetId, String billType, Boolean startBill, double discount, Double price,
                      Boolean active, Boolean trial, String lastOrder, Long billTime, String status, Date expireTime,
                      Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.name = name;
        this.zoneId = zoneId;
        this.paraCloudId = paraCloudId;
        this.appId = appId;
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
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA uses this constructor to create the entity before copying in the row's values.
    public UserCaeApp() {
    }


}
