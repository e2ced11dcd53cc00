/*
 * Maps one cloud-optimize instance that belongs to a combo to a row of c_combo_optimize. The row
 * holds the combo and instance ids, billing mode, quantity, months, a remark and the creation
 * time. Rows live in Hibernate's read-write second-level cache, and the class only stores values:
 * no accessor validates or computes anything.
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

@Entity
@Table(name = "c_combo_optimize", uniqueConstraints = {@UniqueConstraint
    (columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ComboOptimize extends IdColumn {
    /* 套餐ID */
    @Column
    private String comboId;
    /* 云优化实例的ID*/
    @Column
    private String optimizeId;
    /* 计费方式 */
    @Column
    private String billType;
    /*购买数量*/
    @Column
    private Integer counts;
    /*购买月份*/
    @Column
    private Integer month;
    // longtext keeps long remarks whole in generated DDL.
    @Column(columnDefinition = "longtext")
    private String remark;
    // The datetime column with TIMESTAMP mapping keeps the time of day as well as the date.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getComboId() {
        return comboId;
    }

    public String getOptimizeId() {
        return optimizeId;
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

    public void setOptimizeId(String optimizeId) {
        this.optimizeId = optimizeId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    // Accepts null or any integer. counts and month are boxed, so an unset value reads back as
    // null rather than 0.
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

    // Fills every mapped field but leaves the inherited id untouched.
    public ComboOptimize(String comboId, String optimizeId, String billType, Integer counts, Integer month, String remark, Date createTime) {
        this.comboId = comboId;
        this.optimizeId = optimizeId;
        this.billType = billType;
        this.counts = counts;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA requires this constructor to instantiate the entity on load.
    public ComboOptimize() {
    }
}
