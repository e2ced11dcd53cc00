/*
 * Maps each row of table c_user_norvalio to a JPA entity that Hibernate keeps in its second-level
 * cache with a read-write strategy. The class only stores state: every getter returns its field
 * unchanged and every setter assigns it without checks, so rules about status codes, expiry and
 * bill type live with the callers. Instances come either from the JPA provider through the
 * no-argument constructor or from callers through the all-arguments constructor.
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
 * Billing record for a whole WiseServer, stored in c_user_norvalio and indexed by wiseServerId
 * and targetId. Unlike UserVm, it has no startBill, discount, price, billTime or lockTime column.
 */
@Entity
@Table(name = "c_user_norvalio",
        indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "targetId")},
        uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserNorvaLio extends IdColumn {
    @Column
    private String regionId;

    @Column
    private String zoneId;

    // The index list on the class names this field's column, so renaming wiseServerId or targetId
    // also means updating that list, or it names a column that no longer exists.
    @Column
    private String wiseServerId;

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
    private boolean active;

    /**
     * 上一次处理的计费单号
     */
    @Column
    private String lastOrder;

    /**
     * 状态,0表示正常使用中,1表示挂起
     * 挂起之后就不参与用户扣费了.直到恢复为第一种状态
     * 资源到期不影响这个字段
     */
    @Column
    private String status;

    /**
     * 过期时间 每一次结算时都会更新这个时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;

    // No method in this class stamps updateTime or createTime; each keeps whatever the caller last
    // set, and stays null if never set, with date and time of day both kept by the TIMESTAMP
    // mapping.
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

    public String getTargetId() {
        return targetId;
    }

    public String getBillType() {
        return billType;
    }

    // active is a primitive boolean, so this getter takes the is prefix and never returns null; an
    // instance made by the no-argument constructor reports false until setActive is called.
    public boolean isActive() {
        return active;
    }

    public String getLastOrder() {
        return lastOrder;
    }

    // Status is text, so callers compare it with strings such as "0", not with numbers.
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

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLastOrder(String lastOrder) {
        this.lastOrder = lastOrder;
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

    // Arguments go to fields in declaration order, and neighbouring parameters share the types
    // String and Date, so swapping two of them still compiles and stores values in the wrong
    // columns; no id is taken here.
    public UserNorvaLio(String regionId, String zoneId, String wiseServerId, String targetId,
                         String billType, boolean active, String lastOrder,
                         String status, Date expireTime, Date updateTime, Date createTime) {
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.targetId = targetId;
        this.billType = billType;
        this.active = active;
        this.lastOrder = lastOrder;
        this.status = status;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA requires this no-argument constructor to build instances when reading rows; it leaves
    // every reference field null and active false.
    public UserNorvaLio() {
    }
}
