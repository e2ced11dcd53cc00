/*
 * Maps one row of table c_online_user, which holds the account strings username, password, alias,
 * platpwd, email and phone. It also holds the orderId, onlineServerId and userId strings, the
 * deployment progress fields deployPercent, deployState, action and deployMsg, and an expiry
 * timestamp. The links to other rows are plain string columns, so nothing in this mapping makes an
 * onlineServerId or orderId match an existing row. The class only holds values. Hibernate may
 * cache it read-write in the second-level cache when that cache is enabled.
 */
package com.norvalio.main.api.model.online;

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
 * The unique constraint names an id column that this class does not declare, so the superclass
 * must map it.
 */
@Entity
@Table(name="c_online_user", uniqueConstraints = @UniqueConstraint(columnNames="id"))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class OnlineUser extends IdColumn {
    @Column
    private String username;
    @Column
    private String password;
    @Column
    private String alias;
    @Column
    private String platpwd;
    @Column
    private String email;
    @Column
    private String phone;
    @Column
    private String orderId;
    @Column
    private String onlineServerId;
    /**
     * userId is a separate column from the inherited id, and the two are set independently.
     */
    @Column
    private String userId;
    /**
     * deployPercent is a primitive int: it defaults to 0 until progress is set and cannot load a
     * NULL column value.
     */
    @Column
    private int deployPercent;
    /**
     * deployState and action are free strings, and no set of allowed values is enforced here.
     */
    @Column
    private String deployState;
    @Column
    private String action;
    /**
     * The longtext mapping lets long messages fit; the definition matters only for generated DDL.
     */
    @Column(columnDefinition = "longtext")
    private String deployMsg;
    /**
     * TIMESTAMP keeps the date and the time of day; the datetime definition applies only to
     * generated DDL.
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;


    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getPlatpwd() {
        return this.platpwd;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getOnlineServerId() {
        return this.onlineServerId;
    }

    public String getUserId() {
        return this.userId;
    }

    public int getDeployPercent() {
        return this.deployPercent;
    }

    public String getDeployState() {
        return this.deployState;
    }

    public String getAction() {
        return this.action;
    }

    public String getDeployMsg() {
        return this.deployMsg;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this entity.
     */
    public Date getExpireTime() {
        return this.expireTime;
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

    public void setPlatpwd(String platpwd) {
        this.platpwd = platpwd;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOnlineServerId(String onlineServerId) {
        this.onlineServerId = onlineServerId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeployPercent(int deployPercent) {
        this.deployPercent = deployPercent;
    }

    public void setDeployState(String deployState) {
        this.deployState = deployState;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDeployMsg(String deployMsg) {
        this.deployMsg = deployMsg;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Takes all fourteen columns in field order and leaves the id unset.
     */
    public OnlineUser(String username, String password, String alias, String platpwd, String email, String phone, String orderId, String onlineServerId, String userId, int deployPercent, String deployState, String action, String deployMsg, Date expireTime) {
        this.username=username;
        this.password=password;
        this.alias=alias;
        this.platpwd=platpwd;
        this.email=email;
        this.phone=phone;
        this.orderId=orderId;
        this.onlineServerId=onlineServerId;
        this.userId=userId;
        this.deployPercent=deployPercent;
        this.deployState=deployState;
        this.action=action;
        this.deployMsg=deployMsg;
        this.expireTime=expireTime;
    }
    /**
     * JPA requires this constructor to load rows.
     */
    public OnlineUser(){

    }
}
