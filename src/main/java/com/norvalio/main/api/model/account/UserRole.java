/*
 * Stores one user-to-role assignment as two plain id strings rather than entity relations. Each
 * side has its own index, serving lookups of a user's roles and of a role's users. The only unique
 * constraint is on id, so the table itself does not reject a repeated pair.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Links a user to a role by id strings. The table name c_user_role is used by native SQL.
 */
@Entity
@Table(name = "c_user_role",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "userId"),@Index(columnList = "roleId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserRole extends IdColumn {
    /** 用户id */
    @Column
    private String userId;

    /** 角色id */
    @Column
    private String roleId;

    public String getUserId() {
        return userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    // id stays null here, so the generator gives the row a UUID on insert.
    public UserRole(String userId, String roleId) {
        this.userId = userId;
        this.roleId = roleId;
    }

    public UserRole() {
    }
}
