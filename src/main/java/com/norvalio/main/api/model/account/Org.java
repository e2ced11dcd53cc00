/*
 * JPA entity for a grouping in table c_org that forms a tree: each row names its parent and stores
 * an orgPath. It is tied to an organisation by groupId and to a main database by mainDatabaseId.
 * It also records a manager, a preset flag, and creation and update times. Rows are second-level
 * cached read-write and indexed by name and orgPath.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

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
 * Only id is declared unique, so names and paths may repeat across rows.
 */
@Entity
@Table(name = "c_org",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "name"),@Index(columnList = "orgPath")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Org extends IdColumnAndExtendProps {
    /** 分组名称 */
    @Column
    private String name;

    /** 上级分组 */
    @Column
    private String parent;

    // Indexed separately from parent. The class never derives it from parent, so callers must keep
    // the two consistent when either changes.
    @Column
    private String orgPath;

    /** 管理者 */
    @Column
    private String manager;

    /** 是否预置 */
    @Column
    private Boolean rsystem;

    /** 组织id */
    @Column
    private String groupId;

    /** 主数据库id */
    @Column
    private String mainDatabaseId;

    /** 创建时间 */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    /** 更新时间 */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getOrgPath() {
        return orgPath;
    }

    public String getManager() {
        return manager;
    }

    public Boolean getRsystem() {
        return rsystem;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMainDatabaseId() {
        return mainDatabaseId;
    }

    // Neither time is set by the class itself; both stay null unless given to the constructor or
    // setters.
    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setOrgPath(String orgPath) {
        this.orgPath = orgPath;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setRsystem(Boolean rsystem) {
        this.rsystem = rsystem;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMainDatabaseId(String mainDatabaseId) {
        this.mainDatabaseId = mainDatabaseId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }


    // Takes all nine fields in declaration order and leaves the id unset.
    public Org(String name, String parent, String orgPath, String manager, Boolean rsystem, String groupId, String mainDatabaseId, Date createTime, Date updateTime) {
        this.name = name;
        this.parent = parent;
        this.orgPath = orgPath;
        this.manager = manager;
        this.rsystem = rsystem;
        this.groupId = groupId;
        this.mainDatabaseId = mainDatabaseId;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    // Used by JPA when loading rows; every field starts null.
    public Org() {
    }
}
