/*
 * Maps one local disk line of a combo to a row of c_combo_local_disk. The row links the combo, the
 * disk and the host it belongs to, and holds billing mode, quantity, months, a remark and the
 * creation time. Hibernate keeps rows in its second-level cache with read-write concurrency.
 * Values come in through the all-fields constructor or through the no-argument constructor and
 * setters, and no method checks or derives anything.
 */
package com.norvalio.main.api.model.billing.combo.resource;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The unique constraint names an id column that this class does not declare, so it is the one
 * inherited through IdColumn.
 */
@Entity
@Table(name = "c_combo_local_disk", uniqueConstraints = {@UniqueConstraint
    (columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ComboLocalDisk extends IdColumn {
    /* 套餐ID */
    @Column
    private String comboId;
    /* 数据盘的ID */
    @Column
    private String diskId;
    /* 主机的ID */
    @Column
    private String parentResourceId;
    /* 计费方式 */
    @Column
    private String billType;
    /*购买数量*/
    @Column
    private Integer counts;
    /*购买月份*/
    @Column
    private Integer month;
    // Declared as longtext so that generated DDL does not cut a long remark to a default varchar
    // length.
    @Column(columnDefinition = "longtext")
    private String remark;
    // Stored as datetime with TIMESTAMP mapping, so the time of day survives along with the date;
    // nothing here sets it automatically.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getComboId() {
        return comboId;
    }

    public String getDiskId() {
        return diskId;
    }

    public String getParentResourceId() {
        return parentResourceId;
    }

    public String getBillType() {
        return billType;
    }


    public Integer getCounts() {
        return counts;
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

    public void setComboId(String comboId) {
        this.comboId = comboId;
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

    // No range check: null, zero or negative counts are stored as given, and setMonth behaves the
    // same way.
    public void setCounts(Integer counts) {
        this.counts = counts;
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

    // Sets every mapped field except the inherited id. diskId and parentResourceId are adjacent
    // Strings, so a call that swaps them still compiles.
    public ComboLocalDisk(String comboId, String diskId, String parentResourceId, String billType, Integer counts, Integer month, String remark, Date createTime) {
        this.comboId = comboId;
        this.diskId = diskId;
        this.parentResourceId = parentResourceId;
        this.billType = billType;
        this.counts = counts;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA needs this no-argument constructor to build the entity when it loads a row.
    public ComboLocalDisk() {
    }
}
