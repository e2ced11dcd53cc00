/*
 * Maps one binding entry of a combo to table c_combo_bind: combo id, bind id, parent resource id,
 * billing type, count, valid duration, remark and creation time. It differs from the other
 * per-resource entries in this package by the extra parentResourceId, which records the resource
 * the bound item sits under. All ids are plain strings with no mapped association. The entity is
 * cached read-write in Hibernate's second-level cache.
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

/**
 *
 * @描述：套餐对应的产品服务绑定
 *
 */
@Entity
@Table(name="c_combo_bind",uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class ComboBind extends IdColumn {

    @Column
    private String comboId; //套餐id
    @Column
    private String bindId;		//绑定id
    // parentResourceId is a free string. Nothing here checks that it names an existing row or that
    // it differs from bindId.
    @Column
    private String parentResourceId;		//父资源id
    @Column
    private String billType;		//计费类型
    // counts and month are Integer, so they are null until set, and unboxing them then throws
    // NullPointerException.
    @Column
    private Integer counts;		//数量
    @Column
    private Integer month;		//有效时长
    @Column(columnDefinition = "longtext")
    private String remark;		//备注
    // createTime stays null unless the constructor or setter provides a Date.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getComboId() {
        return comboId;
    }

    public String getBindId() {
        return bindId;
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

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

    public void setParentResourceId(String parentResourceId) {
        this.parentResourceId = parentResourceId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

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

    // bindId and parentResourceId are adjacent Strings. Passing them in swapped order compiles but
    // inverts the parent-child relation stored in the row.
    public ComboBind(String comboId, String bindId, String parentResourceId, String billType, Integer counts, Integer month, String remark, Date createTime) {
        this.comboId = comboId;
        this.bindId = bindId;
        this.parentResourceId = parentResourceId;
        this.billType = billType;
        this.counts = counts;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA needs this no-argument constructor to instantiate loaded rows.
    public ComboBind() {
    }
}
