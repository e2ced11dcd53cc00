/*
 * Stores a user's bind-package record in c_user_bind. Each record carries a parent resource
 * reference and a bindPackageId together with the owner, the target and the same billing, status
 * and lifecycle timestamps as the license rows. userId and targetId are indexed. JPA fills
 * instances created by the no-argument constructor, and other code can build one through the
 * all-fields constructor. No accessor validates or derives any value.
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
 * Indexes on userId and targetId serve queries filtering by either column. READ_WRITE lets
 * Hibernate's second-level cache hold these rows and keep the cached copies current on updates.
 */
@Entity
@Table(name = "c_user_bind", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = {@Index(columnList = "userId"), @Index(columnList = "targetId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserBind extends IdColumn {

    @Column
    private String parentResourceId;

    @Column
    private String bindPackageId;

    // 属于哪个用户
    @Column
    private String userId;

    @Column
    private String targetId;

    @Column
    private String billType;

    // False only for objects from the no-argument constructor. The setter and the full constructor
    // accept null, and a null unboxed by callers throws NullPointerException.
    @Column
    private Boolean startBill = false;

    // Being primitive, discount can never be null. It stays 1 unless a setter or the full
    // constructor writes another value, 0 included.
    @Column
    private double discount = 1; //折扣

    // Price is nullable, so code reading it must allow for a missing value.
    @Column
    private Double price;

    // 使用状态
    @Column
    private Boolean active;

    @Column
    private String lastOrder;

    // Kept as a nullable Long, so a row may have no billTime at all.
    @Column
    private Long billTime;

    @Column
    private String status;

    // The date fields are all TIMESTAMP mappings with a datetime column definition, storing date
    // and time together.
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

    public String getBindPackageId() {
        return bindPackageId;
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

    public void setBindPackageId(String bindPackageId) {
        this.bindPackageId = bindPackageId;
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


    // Parameters follow field order. The first five are Strings (parentResourceId through
    // billType), so a swap compiles silently, and a null startBill overrides its false default.
    public UserBind(String parentResourceId, String bindPackageId, String userId, String targetId, String billType,
                    Boolean startBill, double discount, Double price, Boolean active, String lastOrder,
                    Long billTime, String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
        this.parentResourceId = parentResourceId;
        this.bindPackageId = bindPackageId;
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

    // JPA creates the entity through this constructor and then copies the row values into the
    // fields.
    public UserBind() {
    }


}
