/*
 * Maps each row of c_user_resource_history to a JPA entity cached read-write by Hibernate,
 * describing one resource over a period: who it belongs to, what kind of resource it is, which
 * WiseServer it sat on, how it was billed and when it started and ended. Display names such as
 * userName, groupName and wiseServerName are stored as plain strings next to the ids, so a row can
 * be read without joining other tables and keeps the names it was written with. The accessors only
 * get and set fields, and the only audit timestamp is createTime.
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
 * Only userId and targetId are indexed, so searches by resourceId, resourceType or wiseServerId
 * get no help from the declared indexes.
 */
@Entity
@Table(name = "c_user_resource_history",
        indexes = {@Index(columnList = "userId"), @Index(columnList = "targetId")},
        uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserResourceHistory extends IdColumn {

    // userId and targetId are separate indexed columns, so history can be listed either by the
    // user or by the owner the resource belongs to.
    @Column
    private String userId;

    /**
     * 资源所属者id
     */
    @Column
    private String targetId;

    /**
     * 资源所属者名字
     */
    @Column
    private String userName;

    /**
     * 所属分组
     */
    @Column
    private String groupName;

    /**
     * 产品的规格类型
     */
    @Column
    private String resourceCode;

    /**
     * 资源类型
     */
    @Column
    private String resourceType;

    /**
     * 用户资源id,唯一id;
     * 比如是 虚机, ip,硬盘 它的id
     */
    @Column
    private String resourceId;

    /**
     * 资源名字
     */
    @Column
    private String resourceName;

    /**
     * 具体描述
     */
    @Column
    private String resourceNote;

    /**
     * 该用户资源所在的wiseServer的id
     */
    @Column
    private String wiseServerId;

    /**
     * 该用户资源所在WiseServer名称
     */
    @Column
    private String wiseServerName;

    /**
     * 计费类型,比如包天,包月,包年
     */
    @Column
    private String billType;

    /**
     * 是否是试用资源
     */
    @Column
    private Boolean trial;

    /**
     * 折扣率, 价格 * 折扣率 就是当前资源真实的收费 比如是九折,discount=0.9
     * 默认不打折
     */
    @Column
    private double discount = 1.0;

    /**
     * 当前资源的开始时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;

    /**
     * 当前资源的删除或者资源到期时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endTime;

    // createTime is set only by callers; nothing in this class derives startTime, endTime or
    // createTime from one another or checks that endTime comes after startTime.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getUserId() {
        return userId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getResourceCode() {
        return resourceCode;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceNote() {
        return resourceNote;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getWiseServerName() {
        return wiseServerName;
    }

    public String getBillType() {
        return billType;
    }

    // trial is a Boolean and stays null unless set, so if (getTrial()) throws NullPointerException
    // for such a row.
    public Boolean getTrial() {
        return trial;
    }

    // discount is a primitive double, never null, and 1.0 unless a constructor or setter changes
    // it.
    public double getDiscount() {
        return discount;
    }

    // Date getters hand back the stored object itself, so mutating the returned Date also changes
    // this entity.
    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceNote(String resourceNote) {
        this.resourceNote = resourceNote;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setWiseServerName(String wiseServerName) {
        this.wiseServerName = wiseServerName;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Seventeen parameters go to fields in declaration order; five adjacent Strings, from
    // resourceCode to resourceNote, mean that swapping any two still compiles and stores them in
    // the wrong columns.
    public UserResourceHistory(String userId, String targetId, String userName, String groupName, String resourceCode,
                               String resourceType, String resourceId, String resourceName, String resourceNote,
                               String wiseServerId, String wiseServerName, String billType, Boolean trial,
                               double discount, Date startTime, Date endTime, Date createTime) {
        this.userId = userId;
        this.targetId = targetId;
        this.userName = userName;
        this.groupName = groupName;
        this.resourceCode = resourceCode;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.resourceNote = resourceNote;
        this.wiseServerId = wiseServerId;
        this.wiseServerName = wiseServerName;
        this.billType = billType;
        this.trial = trial;
        this.discount = discount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.createTime = createTime;
    }

    // JPA needs this no-argument constructor to load rows; discount starts at 1.0 and every other
    // field is null.
    public UserResourceHistory() {
    }
}
