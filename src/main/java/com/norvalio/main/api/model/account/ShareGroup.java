/*
 * Maps one row of table c_share_group to a JPA entity managed by Hibernate. Each row holds a
 * group's name, description, user id, group id, a boxed system flag and a creation time, and its
 * id column comes from IdColumn. ShareGroupUser carries a shareGroupId string rather than a mapped
 * relation, so Hibernate does not keep the two tables in step.
 */
package com.norvalio.main.api.model.account;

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
 * The unique constraint and the name index only take effect when Hibernate generates the schema.
 * READ_WRITE second-level caching means rows changed by direct SQL can be served stale from the
 * cache.
 */
@Entity
@Table(name = "c_share_group", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {@Index(columnList = "name")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ShareGroup extends IdColumn {

    @Column(length = 255)
    private String name; //共享组名
    // longtext is a MySQL-style column type, so the schema sets no practical length cap here,
    // unlike name, which is limited to 255 characters.
    @Column(columnDefinition = "longtext")
    private String descri; //描述
    @Column
    private String userId; //用户id
    @Column
    private String groupId; //组ID
    // This is a boxed Boolean, so an unset value stays null; callers must check for null before
    // unboxing it.
    @Column
    private Boolean rsystem; //是否系统默认
    // A datetime column with TIMESTAMP keeps both date and time. Nothing in this class fills it
    // in, so it is whatever the caller passes.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime; //创建时间

    public ShareGroup(String name, String descri, String userId, String groupId, Boolean rsystem, Date createTime) {
        this.name = name;
        this.descri = descri;
        this.userId = userId;
        this.groupId = groupId;
        this.rsystem = rsystem;
        this.createTime = createTime;
    }

    // JPA needs this constructor so Hibernate can build the rows it loads; every field stays null
    // until it is filled.
    public ShareGroup() {
    }

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Boolean getRsystem() {
        return rsystem;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setRsystem(Boolean rsystem) {
        this.rsystem = rsystem;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
