/*
 * Maps one virtual machine line of a combo to the table c_order_vm, so queries and schema scripts
 * for this entity must use that name. The row holds the VM template, operating system type,
 * billing mode, quantity, months, a remark and the creation time. Rows are kept in Hibernate's
 * read-write second-level cache, and the class neither validates nor derives any value.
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
@Table(name = "c_order_vm", uniqueConstraints = {@UniqueConstraint
        (columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ComboVm extends IdColumn {
    /* 套餐ID */
    @Column
    private String comboId;
    /* 虚拟机模板的ID */
    @Column
    private String templateId;
    /* os的类型 */
    @Column
    private String os;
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

    public String getTemplateId() {
        return templateId;
    }

    public String getOs() {
        return os;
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

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    // Accepts null, zero or negative values unchanged; month is handled the same way.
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

    // templateId, os and billType are three Strings in a row, so misordered arguments compile. The
    // inherited id is not set here.
    public ComboVm(String comboId, String templateId, String os, String billType, Integer counts, Integer month, String remark, Date createTime) {
        this.comboId = comboId;
        this.templateId = templateId;
        this.os = os;
        this.billType = billType;
        this.counts = counts;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA uses this no-argument constructor when loading rows.
    public ComboVm() {
    }
}
