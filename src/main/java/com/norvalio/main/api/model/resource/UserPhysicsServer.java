/*
 * Maps each row of c_user_physicsserver to a JPA entity cached read-write by Hibernate, holding
 * location ids, the user and target it belongs to, pricing inputs and lifecycle timestamps. Every
 * accessor only reads or assigns its own field, so billing arithmetic, suspension and reclaiming
 * happen in code that calls it. The two field initializers, startBill false and discount 1.0, hold
 * only until a constructor argument or setter replaces them.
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
 * The declared indexes cover appServerId, userId and targetId, but not wiseServerId, regionId or
 * zoneId, so lookups on those other columns get no help from them.
 */
@Entity
@Table(name = "c_user_physicsserver",
        indexes = {@Index(columnList = "appServerId"), @Index(columnList = "userId"), @Index(columnList = "targetId")},
        uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserPhysicsServer extends IdColumn {

    @Column
    private String regionId;

    @Column
    private String zoneId;

    @Column
    private String wiseServerId;

    @Column
    private String appServerId;

    /**
     * 用户id
     */
    @Column
    private String userId;

    /**
     * 所属用户/群组id
     */
    @Column
    private String targetId;

    /**
     * 计费类型,比如包天,包月,包年
     */
    @Column
    private String billType;

    /**
     * 代表资源计费是否开始
     * 只有标记这个字段为true的资源才回参与计费策略,比如
     * 资源内核挂起,修改资源计费状态为false,该资源资源不参与扣费,
     * 资源恢复,修改计费状态为true,资源参与计费
     */
    @Column
    private Boolean startBill = false;

    /**
     * 折扣率,价格 * 折扣率 就是当前资源真实的收费 比如是九折,discount=0.9
     * 默认不打折
     */
    @Column
    private double discount = 1.0;

    /**
     * 当前计费价格
     */
    @Column
    private Double price;

    /**
     * 使用状态表示,false代表用户已经注销,但资源还没释放
     */
    @Column
    private Boolean active;

    /**
     * 是否是试用资源
     */
    @Column
    private Boolean trial;


    /**
     * 是否是相同ip下的主机
     */
    @Column
    private Boolean master;

    /**
     * 上一次处理的计费单号
     */
    @Column
    private String lastOrder;

    /**
     * 当前计费时间
     */
    @Column
    private Long billTime;

    /**
     * 物理状态表示,1表示挂起,0表示正常
     */
    @Column
    private String status;

    /**
     * 锁定时间,需要回收的资源并不会立即删除,而是标记lockTime,经历指定时间后再删除,保存这个标记的时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lockTime;

    /**
     * 过期时间 每一次结算时都会更新这个时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;

    // Nothing here sets updateTime or createTime automatically; callers assign both, and they stay
    // null otherwise.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getAppServerId() {
        return appServerId;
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

    // startBill is a Boolean wrapper: it starts false, but setStartBill(null) or the all-arguments
    // constructor can make it null, and then a test like if (getStartBill()) throws
    // NullPointerException when unboxing.
    public Boolean getStartBill() {
        return startBill;
    }

    // discount is a primitive double, so it can't hold null; after the no-argument constructor it
    // is 1.0, so a price of 80.0 works out to 80.0 × 1.0 = 80.0 until another rate is set.
    public double getDiscount() {
        return discount;
    }

    // price is a Double and is null after the no-argument constructor, so multiplying it by
    // discount before a price is set unboxes null and throws.
    public Double getPrice() {
        return price;
    }

    // Here active is a Boolean, unlike the primitive in UserNorvaLio, so the getter uses get
    // rather than is and may return null.
    public Boolean getActive() {
        return active;
    }

    public Boolean getTrial() {
        return trial;
    }

    public Boolean getMaster() {
        return master;
    }

    public String getLastOrder() {
        return lastOrder;
    }

    public Long getBillTime() {
        return billTime;
    }

    // Status is text, so compare it with strings such as "1", not with integers.
    public String getStatus() {
        return status;
    }

    // Date getters return the stored object itself, so changing the returned Date also changes
    // this entity's field.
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

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setAppServerId(String appServerId) {
        this.appServerId = appServerId;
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

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public void setMaster(Boolean master) {
        this.master = master;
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

    // Parameters follow field declaration order, which puts startBill before active, the reverse
    // of the UserVm constructor; long runs of String, Boolean and Date parameters mean a
    // misordered call still compiles, and passing null for startBill replaces its false default.
    public UserPhysicsServer(String regionId, String zoneId, String wiseServerId, String appServerId, String userId,
                             String targetId, String billType, Boolean startBill, double discount, Double price,
                             Boolean active, Boolean trial, Boolean master, String lastOrder, Long billTime,
                             String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.appServerId = appServerId;
        this.userId = userId;
        this.targetId = targetId;
        this.billType = billType;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.active = active;
        this.trial = trial;
        this.master = master;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.lockTime = lockTime;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA uses this constructor when loading rows; startBill stays false and discount 1.0 from
    // their initializers, and every other reference field is null.
    public UserPhysicsServer() {
    }
}
