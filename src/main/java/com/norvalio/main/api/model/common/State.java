/*
 * Maps each row of table c_state to a state key held by a user, with an expiry time. The indexes
 * on userId and stateKey support lookups by either. Nothing in the class checks or acts on expiry;
 * it only stores the value.
 */
package com.norvalio.main.api.model.common;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 账号状态对象类
 */
@Entity
@Table(name = "c_state", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "userId"),
        @Index(columnList = "stateKey")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class State extends IdColumn {
    @Column
    private String userId; //账号id
    @Column
    private String stateKey;
    // A boxed Long that may be null; the class does not fix its unit or compare it with the
    // current time.
    @Column
    private Long expireTime;


    public String getUserId() {
        return userId;
    }

    public String getStateKey() {
        return stateKey;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    // Sets all three fields as passed, including a null expireTime.
    public State(String userId, String stateKey, Long expireTime) {
        this.userId = userId;
        this.stateKey = stateKey;
        this.expireTime = expireTime;
    }

    // JPA uses this to build instances when it loads rows.
    public State() {
    }
}
