/*
 * Stores one time span of a user's resource in c_time_range, with a span label, a level, start and
 * end times, and a remark. Indexes on timerange, userId and level support lookups by label, owner
 * or level. Rows sit in Hibernate's read-write second-level cache. The class keeps values as
 * given: no method compares startTime with endTime or checks level.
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
@Table(name = "c_time_range", uniqueConstraints = {@UniqueConstraint
        (columnNames = "id")}, indexes = {@Index(columnList = "timerange"),
        @Index(columnList = "userId"), @Index(columnList = "level")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TimeRange extends IdColumn {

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
     * 时间段标识
     */
    @Column
    private String timerange;
    /**
     * 时间段的层级
     */
    @Column
    private int level;
    /**
     * 服务开始时间
     */
    @Column
    private long startTime;
    /**
     * 服务中断时间
     */
    @Column
    private long endTime;
    // longtext keeps long remarks whole in generated DDL.
    @Column(columnDefinition = "longtext")
    private String remark;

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

    public String getTimerange() {
        return timerange;
    }

    // level is a primitive int, so an unset level reads as 0 and cannot be told apart from an
    // explicit 0.
    public int getLevel() {
        return level;
    }

    // startTime and endTime are primitive longs that default to 0. Setting only one leaves the
    // other at 0, so startTime 5000 with endTime 0 is stored as is.
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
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

    public void setTimerange(String timerange) {
        this.timerange = timerange;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    // Arguments follow field order. startTime comes before endTime and both are longs, so swapping
    // them compiles and stores a reversed span; the six leading Strings can be misordered the same
    // way.
    public TimeRange(String userId, String userResourceId, String resourceType, String resourceId, String resourceName, String timerange, int level, long startTime, long endTime, String remark) {
        this.userId = userId;
        this.userResourceId = userResourceId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.timerange = timerange;
        this.level = level;
        this.startTime = startTime;
        this.endTime = endTime;
        this.remark = remark;
    }

    // JPA needs this no-argument constructor to load rows.
    public TimeRange() {
    }
}
