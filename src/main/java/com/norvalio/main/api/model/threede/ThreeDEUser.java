/*
 * Maps one row of table c_3de_user to a mutable JPA entity holding a username, two separate
 * password strings, contact details, a groupId, a remark, an authorization flag and a creation
 * time. The non-unique indexes on username and email speed lookups by either column but do not
 * stop duplicates. Reads may come from Hibernate's read-write second-level cache.
 */
package com.norvalio.main.api.model.threede;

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
 * 3de账号
 */
@Entity
@Table(
        name = "c_3de_user",
        uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {
                @Index(columnList = "username"),
                @Index(columnList = "email")
        }
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ThreeDEUser extends IdColumn {

    @Column
    private String username;

    @Column
    private String password;

    // A second password column, kept apart from password. Both are plain varchar columns of length
    // 255 that hold whatever the setters receive.
    @Column
    private String platpwd;

    @Column
    private String email;

    @Column
    private String phone;

    @Column
    private String groupId;

    // Unlike the longtext remark in AutoDemo, this remark is a default varchar of length 255.
    // Longer text fails or is truncated, depending on the database.
    @Column
    private String remark;

    // A nullable wrapper, so an unset flag reads back as null, and unboxing it to a boolean throws
    // NullPointerException.
    @Column
    private Boolean authorization;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPlatpwd() {
        return platpwd;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getRemark() {
        return remark;
    }

    public Boolean getAuthorization() {
        return authorization;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlatpwd(String platpwd) {
        this.platpwd = platpwd;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAuthorization(Boolean authorization) {
        this.authorization = authorization;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Positional in field order, and the id is left unset. username, password, platpwd, email,
    // phone, groupId and remark are all Strings, so a swapped pair still compiles.
    public ThreeDEUser(String username, String password, String platpwd, String email, String phone, String groupId, String remark, Boolean authorization, Date createTime) {
        this.username = username;
        this.password = password;
        this.platpwd = platpwd;
        this.email = email;
        this.phone = phone;
        this.groupId = groupId;
        this.remark = remark;
        this.authorization = authorization;
        this.createTime = createTime;
    }

    public ThreeDEUser() {
    }
}
