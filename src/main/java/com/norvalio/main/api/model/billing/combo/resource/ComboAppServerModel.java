/*
 * Maps one server entry of a combo to table c_combo_app_server_model. It locates the server by
 * model id, region id, zone id and server id, and records a billing type, count, valid duration,
 * remark and creation time. Each reference is a plain string column, so this mapping ties none of
 * these ids to another table. No index is declared here beyond the unique constraint on id. Rows
 * are cached read-write in Hibernate's second-level cache.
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
 * @描述：套餐对应的产品服务器信息
 *
 */
@Entity
@Table(name="c_combo_app_server_model",uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class ComboAppServerModel extends IdColumn {
    @Column
    private String comboId; //套餐id
    @Column
    private String appServerModelId;		//服务器型号唯一标识
    @Column
    private String regionId;		//区id
    // regionId and zoneId are stored independently of each other. Nothing here checks that the
    // zone lies in the region.
    @Column
    private String zoneId;		//可用区id
    @Column
    private String wiseServerId;		//服务器id
    @Column
    private String billType;		//计费类型
    // These are nullable Integer wrappers, so unboxing an unset counts or month throws
    // NullPointerException.
    @Column
    private Integer counts;		//数量
    @Column
    private Integer month;		//有效时长
    // longtext allows remarks longer than the 255-character default of a plain @Column string.
    @Column(columnDefinition = "longtext")
    private String remark;		//备注
    @Column(columnDefinition="datetime")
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

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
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

    // The constructor opens with five consecutive String ids: comboId, appServerModelId, regionId,
    // zoneId and wiseServerId. Swapping regionId and zoneId therefore compiles and stores each
    // value in the other's column.
    public ComboAppServerModel(String comboId, String appServerModelId, String regionId, String zoneId, String wiseServerId, String billType, Integer counts, Integer month, String remark, Date createTime) {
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

    // No-argument constructor required by JPA for loading rows.
    public ComboAppServerModel() {
    }
}
