/*
 * Stores an otp string against a user id as a JPA entity in c_user_otp, with Hibernate read-write
 * caching and a numeric createTime set by callers.
 */
package com.norvalio.main.api.model.paracloud;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The otp index is not unique, so the same otp value may appear in several rows, and a lookup by
 * it can return more than one.
 */
@Entity
@Table(name = "c_user_otp", uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {@Index(columnList = "otp")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserOtp extends IdColumn {
    @Column
    private String userId;
    @Column
    private String otp;
    // createTime has no @Column, so it is mapped with default settings, and as a Long it stores a
    // number rather than a datetime.
    private Long createTime;

    public String getUserId() {
        return userId;
    }

    public String getOtp() {
        return otp;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public UserOtp(String userId, String otp, Long createTime) {
        this.userId = userId;
        this.otp = otp;
        this.createTime = createTime;
    }

    public UserOtp() {
    }
}
