/*
 * JPA entity in table c_role_perm that grants one permission to one role by storing both ids as
 * strings. It is indexed on roleId and permId so either side can be looked up, and second-level
 * cached read-write.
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

@Entity
@Table(name = "c_role_perm",
    uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
    indexes = {@Index(columnList = "roleId"),@Index(columnList = "permId")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RolePerm extends IdColumn {
    /** 角色id */
    @Column
    private String roleId;

    /** 权限id */
    @Column
    private String permId;

    public String getRoleId() {
        return roleId;
    }

    public String getPermId() {
        return permId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    // Only id is declared unique, so the same role and permission pair can be stored in more than
    // one row.
    public RolePerm(String roleId, String permId) {
        this.roleId = roleId;
        this.permId = permId;
    }

    public RolePerm() {
    }
}
