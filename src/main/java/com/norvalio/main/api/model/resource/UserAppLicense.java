/*
 * Stores one license record per row of c_user_app_license. Each record holds the owning userId, a
 * targetId, the license and parent resource references, and the billing and lifecycle state that
 * other code reads and writes through plain getters and setters. JPA builds instances through the
 * no-argument constructor and fills them from the row; other code can build one in a single call
 * through the all-fields constructor. No setter checks or derives anything, so every rule about
 * these values lives with the callers.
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
 * The table declares indexes on userId and targetId, so queries filtering on either column can use
 * them. READ_WRITE caching lets Hibernate keep these rows in its second-level cache and keep the
 * cached copies in step with updates.
 */
@Entity
@Table(name = "c_user_app_license", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = {@Index(columnList = "userId"), @Index(columnList = "targetId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserAppLicense extends IdColumn {

    @Column
    private String parentResourceId;

    @Column
    private String licenseId;

    // The count is kept as text rather than a number. Any arithmetic on it needs parsing by the
    // caller, and a non-numeric value is accepted here unchecked.
    @Column
    private String count;

    // 属于哪个用户
    @Column
    private String userId;

    @Column
    private String targetId;

    @Column
    private String billType;

    // The false default holds only for objects made with the no-argument constructor. The setter
    // and the full constructor take a Boolean, so either can store null, and code that unboxes a
    // null here throws NullPointerException.
    @Column
    private Boolean startBill = false;

    // Discount is a primitive and can never be null. The no-argument constructor leaves it at 1,
    // and the full constructor overwrites it with whatever it is passed, including 0.
    @Column
    private double discount = 1; //折扣

    // Unlike discount, price is a wrapper and stays null until something sets it.
    @Column
    private Double price;

    // 使用状态
    @Column
    private Boolean active;

    @Column
    private String lastOrder;

    @Column
    private Long billTime;

    @Column
    private String status;

    // All four date fields are mapped as TIMESTAMP, which keeps both date and time. The column
    // definition makes the schema column a datetime.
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


    public String getParentResourceId() {
        return parentResourceId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getCount() {
        return count;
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


    public void setParentResourceId(String parentResourceId) {
        this.parentResourceId = parentResourceId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setCount(String count) {
        this.count = count;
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


    // Parameters follow field order. The first six are all Strings, so swapping two of them still
    // compiles and quietly stores values in the wrong columns. Passing null for startBill replaces
    // its false default.
    public UserAppLicense(String parentResourceId, String licenseId, String count, String userId, String targetId,
                          String billType, Boolean startBill, double discount, Double price, Boolean active,
                          String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime,
                          Date createTime) {
        this.parentResourceId = parentResourceId;
        this.licenseId = licenseId;
        this.count = count;
        this.userId = userId;
        this.targetId = targetId;
        this.billType = billType;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.active = active;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.lockTime = lockTime;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA instantiates the entity through this constructor before copying row values in, so the
    // declared defaults apply only until then or until a setter runs.
    public UserAppLicense() {
    }


}
