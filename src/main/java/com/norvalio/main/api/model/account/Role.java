/*
 * JPA entity for a role in table c_role. It holds a name, description, type, the business system
 * and organisation it belongs to, a preset flag, and creation and update times. RolePerm rows
 * attach permissions to a role by roleId. Rows are second-level cached read-write and indexed by
 * name.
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
 * Only id is declared unique, so two roles may share a name.
 */
@Entity
@Table(name = "c_role",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "name")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Role extends IdColumnAndExtendProps {
    /** 角色名称 */
    @Column
    private String name;

    /** 角色描述 */
    @Column(columnDefinition = "longtext")
    private String descri;

    /** 角色类型 */
    @Column
    private String rgroup;

    /** 业务系统id */
    @Column
    private String businessId;

    /** 组织id */
    @Column
    private String groupId;

    /** 是否预置 */
    @Column
    private Boolean rsystem;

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

    public String getDescri() {
        return descri;
    }

    public String getRgroup() {
        return rgroup;
    }

    // businessId and groupId are plain strings with no index of their own, unlike name.
    public String getBusinessId() {
        return businessId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Boolean getRsystem() {
        return rsystem;
    }

    // Neither time is set by the class; both stay null unless given to the constructor or setters.
    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setRgroup(String rgroup) {
        this.rgroup = rgroup;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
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

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    // Used by JPA when loading rows; every field starts null.
    public Role() {
    }

    // Parameters follow field declaration order: name, descri, rgroup, businessId, groupId,
    // rsystem, createTime, updateTime. The id is left unset.
    public Role(String name, String descri, String rgroup, String businessId, String groupId, Boolean rsystem, Date createTime, Date updateTime) {
        this.name = name;
        this.descri = descri;
        this.rgroup = rgroup;
        this.businessId = businessId;
        this.groupId = groupId;
        this.rsystem = rsystem;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }
}
