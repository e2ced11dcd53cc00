/*
 * Maps one row of table c_auto_demo to a mutable JPA entity. The entity's state is set through the
 * 16-argument constructor or through the per-field setters, and each getter reads one field back
 * directly. Hibernate fills the fields when rows are loaded. Reads may be served from Hibernate's
 * read-write second-level cache, so rows changed outside Hibernate can be stale until their cache
 * entries are evicted.
 */
package com.norvalio.main.api.model.sales;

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

/**
 * The unique constraint names an id column that no field here declares, so it relies on the
 * mapping inherited from IdColumn.
 */
@Entity
@Table(name = "c_auto_demo", uniqueConstraints = @UniqueConstraint(columnNames = "id"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AutoDemo extends IdColumn {

    @Column
    private String groupId;
    @Column
    private String userId;

    @Column
    private String username;

    @Column
    private String password;

    @Column
    private String alias;

    @Column
    private String email;

    @Column
    private String phone;

    /**
     * These flags are Boolean wrappers rather than primitives, so they can be null, and a null
     * flag is stored as NULL. Unboxing a null getter result into a boolean throws
     * NullPointerException.
     */
    @Column
    private Boolean destroy;

    @Column
    private Boolean startMail;

    @Column
    private Boolean endMail;

    @Column
    private Boolean hasDestroy;

    /**
     * columnDefinition is copied verbatim into the generated DDL, so remark becomes longtext
     * instead of the default varchar of length 255 that the other String fields get.
     */
    @Column(columnDefinition = "longtext")
    private String remark;

    /**
     * Stored as a plain integer column with no temporal mapping, unlike the Date fields below.
     * Nothing here fixes its unit.
     */
    @Column
    private Long startMailTime;

    /**
     * TIMESTAMP keeps both the date and the time of day in a datetime column. The setter stores
     * the caller's Date reference and the getter returns that same object, so mutating it changes
     * this entity's state.
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAlias() {
        return alias;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Boolean getDestroy() {
        return destroy;
    }

    public Boolean getStartMail() {
        return startMail;
    }

    public Boolean getEndMail() {
        return endMail;
    }

    public Boolean getHasDestroy() {
        return hasDestroy;
    }

    public String getRemark() {
        return remark;
    }

    public Long getStartMailTime() {
        return startMailTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getCreated() {
        return created;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDestroy(Boolean destroy) {
        this.destroy = destroy;
    }

    public void setStartMail(Boolean startMail) {
        this.startMail = startMail;
    }

    public void setEndMail(Boolean endMail) {
        this.endMail = endMail;
    }

    public void setHasDestroy(Boolean hasDestroy) {
        this.hasDestroy = hasDestroy;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStartMailTime(Long startMailTime) {
        this.startMailTime = startMailTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Arguments are positional in field order, and the id is not set. Four Boolean and three Date
     * parameters sit side by side, so swapped arguments still compile and silently land in the
     * wrong columns.
     */
    public AutoDemo(String groupId, String userId, String username, String password, String alias, String email, String phone, Boolean destroy, Boolean startMail, Boolean endMail, Boolean hasDestroy, String remark, Long startMailTime, Date startTime, Date endTime, Date created) {
        this.groupId = groupId;
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.alias = alias;
        this.email = email;
        this.phone = phone;
        this.destroy = destroy;
        this.startMail = startMail;
        this.endMail = endMail;
        this.hasDestroy = hasDestroy;
        this.remark = remark;
        this.startMailTime = startMailTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.created = created;
    }

    /**
     * JPA needs this no-argument constructor to create the entity before it fills the fields from
     * a loaded row.
     */
    public AutoDemo() {
    }
}
