/*
 * Maps each row of c_user_vm to a JPA entity cached read-write by Hibernate, tying a vmId to its
 * user and target, its billing settings and its lifecycle timestamps. Every accessor only reads or
 * assigns its field, so charging, suspension and reclaiming are decided by calling code. startBill
 * starts false and discount 1.0 through field initializers, and either can be replaced by the
 * all-arguments constructor or a setter.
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
 * Rows can be found through the indexes on vmId, userId and targetId; wiseServerId, regionId and
 * zoneId are not indexed.
 */
@Entity
@Table(name = "c_user_vm",
        indexes = {@Index(columnList = "vmId"), @Index(columnList = "userId"), @Index(columnList = "targetId")},
        uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserVm extends IdColumn {
    @Column
    private String regionId;

    @Column
    private String zoneId;

    @Column
    private String wiseServerId;

    @Column
    private String vmId;

    /**
     * 用户id
     */
    @Column
    private String userId;

    /**
     * 目标用户id
     */
    @Column
    private String targetId;

    /**
     * 计费类型,比如包天,包月,包年
     */
    @Column
    private String billType;

    /**
     * 使用状态表示,false代表用户已经注销,但资源还没释放
     */
    @Column
    private Boolean active;

    /**
     * 上一次处理的计费单号
     */
    @Column
    private String lastOrder;

    /**
     * 上一次处理的计费时间
     */
    @Column
    private Long billTime;

    /**
     * 锁定时间,需要回收的资源并不会立即删除,而是标记lockTime,经历指定时间后再删除,保存这个标记的时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lockTime;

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
     * 状态,0表示正常使用中,1表示挂起, 挂起之后
     * 就不参与用户扣费了.直到恢复为第一种状态
     */
    @Column
    private String status;

    /**
     * 过期时间 每一次结算时都会更新这个时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;

    // No method here stamps updateTime or createTime; callers set both, and they stay null
    // otherwise.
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

    public String getVmId() {
        return vmId;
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

    // active is a Boolean and may be null, so unboxing it in a condition throws
    // NullPointerException on such a row.
    public Boolean getActive() {
        return active;
    }

    public String getLastOrder() {
        return lastOrder;
    }

    // billTime is a Long that stays null until set, so arithmetic on it before then throws when
    // unboxing.
    public Long getBillTime() {
        return billTime;
    }

    // Date getters return the stored object, so changing the returned lockTime or any other Date
    // also changes this entity.
    public Date getLockTime() {
        return lockTime;
    }

    // startBill can become null through setStartBill or the constructor even though it starts
    // false, and if (getStartBill()) then throws.
    public Boolean getStartBill() {
        return startBill;
    }

    // discount is a primitive double, never null; with the default 1.0 a price of 50.0 gives 50.0
    // × 1.0 = 50.0.
    public double getDiscount() {
        return discount;
    }

    public Double getPrice() {
        return price;
    }

    // Status is text, so compare it with strings such as "0", not with integers.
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

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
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

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setLastOrder(String lastOrder) {
        this.lastOrder = lastOrder;
    }

    public void setBillTime(Long billTime) {
        this.billTime = billTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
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

    public void setStatus(String status) {
        this.status = status;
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

    // Arguments follow field declaration order, which puts active before startBill, the reverse of
    // UserPhysicsServer's constructor; a misordered call among the many String, Boolean and Date
    // parameters still compiles, and null for startBill replaces its false default.
    public UserVm(String regionId, String zoneId, String wiseServerId, String vmId, String userId, String targetId,
                  String billType, Boolean active, String lastOrder, Long billTime, Date lockTime, Boolean startBill,
                  double discount, Double price, String status, Date expireTime, Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.vmId = vmId;
        this.userId = userId;
        this.targetId = targetId;
        this.billType = billType;
        this.active = active;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.lockTime = lockTime;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.status = status;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA uses this constructor to load rows; startBill is false, discount is 1.0 and every other
    // reference field is null.
    public UserVm() {
    }
}
