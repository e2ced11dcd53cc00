/*
 * Maps rows of table c_group_cae_app to a JPA entity held in Hibernate's second-level cache with
 * the read-write strategy. Each row links an appId and a targetId to a groupId and carries a name,
 * region, zone and paraCloudId, along with billing flags, a discount, a price and three
 * timestamps. Unlike the other group entities in this package, it has no lockTime field. The class
 * is a pure data holder whose accessors only read or write fields.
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
 * The indexes on appId, groupId and targetId serve queries filtering on those columns; name,
 * regionId, zoneId and paraCloudId have none. The id column in the unique constraint is not
 * declared here.
 */
@Entity
@Table(name = "c_group_cae_app", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
        @Index(columnList = "appId"), @Index(columnList = "groupId"), @Index(columnList = "targetId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GroupCaeApp extends IdColumn {
    @Column
    private String regionId;
    // A free-form string with no index or uniqueness rule, so two rows may share the same name.
    @Column
    private String name;
    @Column
    private String zoneId;
    @Column
    private String paraCloudId;
    @Column
    private String appId;
    @Column
    private String groupId;
    @Column
    private String targetId;
    @Column
    private String billType;
    // The false default holds only for instances made with the no-argument constructor; a null
    // passed to the constructor or the setter replaces it.
    @Column
    private Boolean startBill = false;
    // Kept as a primitive double, so it is never null and starts at 1.0; any value passed in,
    // including 0, replaces that default.
    @Column
    private double discount = 1.0;
    @Column
    private Double price;
    // Boxed Booleans, so null is a third possible value beside true and false.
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
    // Only expire, update and create times are stored for this entity, all as datetime columns
    // with TIMESTAMP precision.
    @Column (columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getParaCloudId() {
        return paraCloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTargetId() {
        return targetId;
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

    public Date getExpireTime() {
        return expireTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setParaCloudId(String paraCloudId) {
        this.paraCloudId = paraCloudId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    // Stores the given Date reference directly, so mutating that Date later alters this entity
    // too.
    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Parameters follow this class's field order, with startBill, discount and price before active
    // and trial, which is the reverse of GroupApp's constructor; since several neighbouring
    // arguments share a type, copying a call between the two still compiles but assigns values to
    // the wrong fields.
    public GroupCaeApp(String regionId, String name, String zoneId, String paraCloudId, String appId, String groupId, String targetId, String billType, Boolean startBill, double discount, Double price, Boolean active, Boolean trial, String lastOrder, Long billTime, String status, Date expireTime, Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.name = name;
        this.zoneId = zoneId;
        this.paraCloudId = paraCloudId;
        this.appId = appId;
        this.groupId = groupId;
        this.targetId = targetId;
        this.billType = billType;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.active = active;
        this.trial = trial;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA calls this when materialising a row; the field initializers run and are then overwritten
    // by the loaded column values.
    public GroupCaeApp() {
    }
}
