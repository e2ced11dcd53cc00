/*
 * Maps a named profile record onto the c_profile table through JPA, and Hibernate's second-level
 * cache holds instances under a read-write strategy. The fields are plain values reached through
 * getters and setters. The class adds no validation or derived state, so every rule about these
 * values lives with its callers.
 */
package com.norvalio.main.api.model.operation;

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
 * The unique constraint covers only id, and the index on name is not unique, so the schema accepts
 * several profiles with the same name.
 */
@Entity
@Table(name = "c_profile", uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {@Index(columnList = "name")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Profile extends IdColumn {
    //名称
    @Column
    private String name;

    @Column
    private String address;

    @Column(columnDefinition = "longtext")
    private String setting;

    //是否默认
    @Column
    private Boolean defaul;

    //更新时间
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    //创建时间
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSetting() {
        return setting;
    }

    // defaul is a Boolean wrapper, so a row may hold null as well as true or false, and this class
    // does not limit how many profiles are marked default.
    public Boolean getDefaul() {
        return defaul;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public void setDefaul(Boolean defaul) {
        this.defaul = defaul;
    }

    // Nothing here refreshes updateTime on save; callers must set it themselves when they change a
    // profile.
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Profile(String name, String address, String setting, Boolean defaul, Date updateTime, Date createTime) {
        this.name = name;
        this.address = address;
        this.setting = setting;
        this.defaul = defaul;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    public Profile() {
    }
}
