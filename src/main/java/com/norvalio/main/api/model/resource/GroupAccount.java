/*
 * Maps rows of table c_group_account to a JPA entity that Hibernate also keeps in its second-level
 * cache. The class has no logic of its own: it holds a group id, a package id, a bill type, flags,
 * a discount, a price and four timestamps, each with a plain getter and setter. Instances come
 * from the no-argument constructor, which JPA uses when loading rows, or from the all-fields
 * constructor. The table is indexed on groupId and userPackageId, so queries filtering on either
 * column can use an index.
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
 * The unique constraint names a column id that this class does not declare itself. READ_WRITE
 * caching makes Hibernate lock a cache entry while the row is updated, so readers do not get a
 * stale copy.
 */
@Entity
@Table(name = "c_group_account", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
        @Index(columnList = "groupId"), @Index(columnList = "userPackageId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GroupAccount extends IdColumn {
    @Column
    private String groupId;
    @Column
    private String userPackageId;
    @Column
    private String billType;
    // Boxed Boolean, so the column can hold null, which is distinct from false; unboxing a null
    // here throws.
    @Column
    private Boolean active;
    // Only the no-argument constructor keeps this false default; the full constructor and the
    // setter can replace it, even with null.
    @Column
    private Boolean startBill = false;
    // A primitive that can never be null in memory and defaults to 1.0; the full constructor
    // overwrites it, so passing 0 there stores 0, not 1.0.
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
    // These datetime columns use TIMESTAMP mapping, so the time of day is kept along with the
    // date.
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

    public String getGroupId() {
        return groupId;
    }

    public String getUserPackageId() {
        return userPackageId;
    }

    public String getBillType() {
        return billType;
    }

    public Boolean getActive() {
        return active;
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

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserPackageId(String userPackageId) {
        this.userPackageId = userPackageId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }


    public void setActive(Boolean active) {
        this.active = active;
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

    // Keeps the caller's Date object itself, so later changes to that object also change this
    // field.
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

    // All fourteen arguments are positional and stored without checks; the four Date parameters
    // after status share a type, so swapping any two still compiles.
    public GroupAccount(String groupId, String userPackageId, String billType, Boolean active, Boolean startBill, double discount, Double price, String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
        this.groupId = groupId;
        this.userPackageId = userPackageId;
        this.billType = billType;
        this.active = active;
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

    // JPA needs this to build the entity before filling in a loaded row; the field initializers
    // run first, and the row's values then replace them.
    public GroupAccount() {
    }
}
