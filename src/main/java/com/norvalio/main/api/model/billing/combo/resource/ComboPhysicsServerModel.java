/*
 * Maps one physical-server entry of a combo to c_combo_physics_server_model. The row ties the
 * combo to an application server model, a region, a zone and the server identified by
 * wiseServerId, and holds billing mode, quantity, months, a remark and the creation time.
 * Hibernate keeps rows in its read-write second-level cache. The entity is a plain holder: values
 * come in through the ten-argument constructor or the setters and leave through the getters
 * unchanged.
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
@Table(name = "c_combo_physics_server_model", uniqueConstraints = {@UniqueConstraint
    (columnNames = "id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ComboPhysicsServerModel extends IdColumn {
    /* 套餐ID */
    @Column
    private String comboId;
    /* 应用服务器的ID */
    @Column
    private String appServerModelId;
    /* 地区ID */
    @Column
    private String regionId;

    /* 可用区ID */
    @Column
    private String zoneId;
    /* 物理主机的ID */
    @Column
    private String wiseServerId;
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
    // The datetime column with TIMESTAMP mapping keeps both date and time of day.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getComboId() {
        return comboId;
    }

    public String getAppServerModelId() {
        return appServerModelId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getWiseServerId() {
        return wiseServerId;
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

    public void setAppServerModelId(String appServerModelId) {
        this.appServerModelId = appServerModelId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    // Region and zone are stored independently; nothing here checks that zoneId belongs to
    // regionId.
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    // No range check on counts or month; both are boxed Integers and may be null.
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

    // Arguments follow field order, and the first six are all Strings. A call that passes regionId
    // and zoneId in swapped positions still compiles and stores them reversed.
    public ComboPhysicsServerModel(String comboId, String appServerModelId, String regionId, String zoneId, String wiseServerId, String billType, Integer counts, Integer month, String remark, Date createTime) {
        this.comboId = comboId;
        this.appServerModelId = appServerModelId;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.billType = billType;
        this.counts = counts;
        this.month = month;
        this.remark = remark;
        this.createTime = createTime;
    }

    // JPA needs this no-argument constructor to load rows.
    public ComboPhysicsServerModel() {
    }
}
