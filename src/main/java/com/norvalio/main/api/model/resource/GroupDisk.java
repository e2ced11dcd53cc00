/*
 * Maps rows of table c_group_disk to a JPA entity that Hibernate caches with the read-write
 * strategy. A row records a groupId, the current and previous disk package ids, integer size and
 * used values, billing flags, a discount, a price and four timestamps. The class adds no
 * behaviour: its getters and setters only read and write fields, and its two constructors either
 * leave the defaults in place or overwrite every field.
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
 * Only groupId is indexed, so queries filtering on diskPackageId or lastDiskPackageId get no index
 * from this mapping. The unique constraint's id column comes from outside this class.
 */
@Entity
@Table(name = "c_group_disk", uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {@Index(columnList = "groupId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GroupDisk extends IdColumn {
    @Column
    private String groupId;
    // diskPackageId and lastDiskPackageId are independent strings; no code here moves the current
    // value into the last one when it changes, so callers must set both themselves.
    @Column
    private String diskPackageId;
    @Column
    private String lastDiskPackageId;
    // Boxed Integers, so either can be null; nothing here compares used with size, so each is
    // stored as given.
    @Column
    private Integer size;
    @Column
    private Integer used;
    @Column
    private String billType;
    // False only for instances built with the no-argument constructor; the full constructor and
    // setter may store null.
    @Column
    private Boolean startBill = false;
    // A primitive that defaults to 1.0 and cannot be null; the full constructor overwrites it with
    // its argument, so passing 0 stores 0.
    @Column
    private double discount = 1.0;
    @Column
    private Double price;
    // active and trial are boxed and may be null, so unboxing without a check throws.
    @Column
    private Boolean active;
    @Column
    private Boolean trial;
    @Column
    private String lastOrder;
    @Column
    private Long billTime;
    @Column
    private String status;
    // The four Date fields map to datetime columns with TIMESTAMP precision, so the time of day is
    // kept.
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

    public String getDiskPackageId() {
        return diskPackageId;
    }

    public String getLastDiskPackageId() {
        return lastDiskPackageId;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getUsed() {
        return used;
    }

    public String getBillType() {
        return billType;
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

    public void setDiskPackageId(String diskPackageId) {
        this.diskPackageId = diskPackageId;
    }

    public void setLastDiskPackageId(String lastDiskPackageId) {
        this.lastDiskPackageId = lastDiskPackageId;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setUsed(Integer used) {
        this.used = used;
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

    public void setPrice(Double price) {
        this.price = price;
    }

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

    // Holds onto the passed Date instance itself; changing that instance later also changes the
    // stored lock time.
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

    // Eighteen positional parameters in field order, assigned without checks; size and used are
    // adjacent Integers and the last four are Dates, so swapped arguments of the same type still
    // compile.
    public GroupDisk(String groupId, String diskPackageId, String lastDiskPackageId, Integer size, Integer used, String billType, Boolean startBill, double discount, Double price, Boolean active, Boolean trial, String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
        this.groupId = groupId;
        this.diskPackageId = diskPackageId;
        this.lastDiskPackageId = lastDiskPackageId;
        this.size = size;
        this.used = used;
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

    // JPA uses this to build the entity on load, after which the row's column values replace the
    // field defaults.
    public GroupDisk() {
    }
}
