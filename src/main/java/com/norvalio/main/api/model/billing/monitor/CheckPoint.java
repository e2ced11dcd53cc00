/*
 * Records one observation of a user's resource at a point in time: the owner, the resource,
 * whether it was occupied, the check time and the billing cycle it belongs to. Rows go to
 * c_check_point, whose indexes on billCycle and userId serve lookups by cycle or by user. Rows are
 * cached in Hibernate's read-write second-level cache. toString renders the fields as a
 * brace-wrapped key:value string.
 */
package com.norvalio.main.api.model.billing.monitor;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_check_point", uniqueConstraints = {@UniqueConstraint
        (columnNames = "id")}, indexes = {@Index(columnList = "billCycle"),
        @Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CheckPoint extends IdColumn {

    /* 用户ID */
    @Column
    private String userId;

    /* 用户资源ID */
    @Column
    private String userResourceId;

    /**
     * 资源类型
     */
    @Column
    private String resourceType;
    /* 资源ID */
    @Column
    private String resourceId;
    /* 资源名称 */
    @Column
    private String resourceName;
    /**
     * 资源占用状态，判断资源是否被占用
     */
    @Column
    private Boolean occupation;
    /**
     * 检测点时间
     */
    @Column
    private long checkTime;
    /**
     * 所属账期
     */
    @Column
    private String billCycle;

    // longtext keeps long remarks whole in generated DDL.
    @Column(columnDefinition = "longtext")
    private String remark;

    // resourceType is not included in the output, and values are concatenated without escaping.
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, but occupation and checkTime are not. For
        // example, userId "u1", occupation true, checkTime 1500 and other strings null give
        // {userId:'u1', userResourceId:'null', ..., occupation:true, checkTime:1500, ...}.
        return "{" +
                "userId:'" + userId + '\'' +
                ", userResourceId:'" + userResourceId + '\'' +
                ", resourceId:'" + resourceId + '\'' +
                ", resourceName:'" + resourceName + '\'' +
                ", occupation:" + this.occupation +
                ", checkTime:" + this.checkTime +
                ", billCycle:'" + billCycle + '\'' +
                ", remark:'" + remark + '\'' +
                '}';
    }


    public String getUserId() {
        return userId;
    }

    public String getUserResourceId() {
        return userResourceId;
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

    // Boxed, so it is null when occupation was never set; a caller that unboxes it in a condition
    // then throws NullPointerException.
    public Boolean getOccupation() {
        return occupation;
    }

    // checkTime is a primitive long: an unset value reads as 0, and the field cannot hold null.
    public long getCheckTime() {
        return checkTime;
    }

    public String getBillCycle() {
        return billCycle;
    }

    public String getRemark() {
        return remark;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserResourceId(String userResourceId) {
        this.userResourceId = userResourceId;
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

    public void setOccupation(Boolean occupation) {
        this.occupation = occupation;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public void setBillCycle(String billCycle) {
        this.billCycle = billCycle;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    // Arguments follow field order. resourceType, resourceId and resourceName are adjacent
    // Strings, as are billCycle and remark, so misordered calls still compile.
    public CheckPoint(String userId, String userResourceId, String resourceType, String resourceId, String resourceName,
                      Boolean occupation, long checkTime, String billCycle, String remark) {
        this.userId = userId;
        this.userResourceId = userResourceId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.occupation = occupation;
        this.checkTime = checkTime;
        this.billCycle = billCycle;
        this.remark = remark;
    }

    // JPA needs this no-argument constructor to load rows.
    public CheckPoint() {
    }
}
