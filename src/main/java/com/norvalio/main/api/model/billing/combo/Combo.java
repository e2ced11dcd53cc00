/*
 * Maps a package offering to table c_combo: its name and description, a user count, a cloud type,
 * an external server id, the users it is assigned to, and an expiry time. It holds state only,
 * filled through the seven-argument constructor or the setters, and it is cached read-write in
 * Hibernate's second-level cache. ComboCharge and the resource entities carry a comboId string,
 * but there is no JPA association between them and this class.
 */
package com.norvalio.main.api.model.billing.combo;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 *
 * @描述： 套餐
 *
 *
 */
@Entity
@Table(name="c_combo",uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class Combo extends IdColumn {

    @Column
    private String name; //套餐名称

    // Unlike the longtext descri in WaterBills, this is a plain column with the 255-character
    // default length.
    @Column
    private String descri; //套餐描述

    // userCount is a Double, so a count of 5 is stored and read back as 5.0.
    @Column
    private Double userCount; //使用人数

    @Column
    private String cloudType; //云类型

    @Column
    private String wiseServerId; //外部服务器ID

    // The assigned users are held as one longtext string. Any list structure inside it is defined
    // by the code that writes and reads the string.
    @Column(columnDefinition = "longtext")
    private String assignUsers; //指定使用的用户

    // exprieTime is null until it is set. No method here compares it with the current time.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date exprieTime; //到期时间

    public String getName() {
        return name;
    }

    public String getDescri() {
        return descri;
    }

    public Double getUserCount() {
        return userCount;
    }

    public String getCloudType() {
        return cloudType;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }


    public String getAssignUsers() {
        return assignUsers;
    }

    public Date getExprieTime() {
        return exprieTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setUserCount(Double userCount) {
        this.userCount = userCount;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }


    public void setAssignUsers(String assignUsers) {
        this.assignUsers = assignUsers;
    }

    public void setExprieTime(Date exprieTime) {
        this.exprieTime = exprieTime;
    }

    // Sets no id. Arguments follow field order, and five of the seven are String, so misordering
    // them compiles silently.
    public Combo(String name, String descri, Double userCount, String cloudType, String wiseServerId, String assignUsers, Date exprieTime) {
        this.name = name;
        this.descri = descri;
        this.userCount = userCount;
        this.cloudType = cloudType;
        this.wiseServerId = wiseServerId;

        this.assignUsers = assignUsers;
        this.exprieTime = exprieTime;
    }

    // Required by JPA so the provider can create instances when loading rows.
    public Combo() {
    }
}
