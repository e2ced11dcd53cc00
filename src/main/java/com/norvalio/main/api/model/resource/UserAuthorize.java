/*
 * Stores rows in c_user_authorize that link a userId to a resType and resId under a platType, with
 * an isPrivate flag and create and update timestamps. Only userId is indexed. The class keeps
 * string constants alongside the fields. Its accessors set and return fields without checks, and
 * both a no-argument constructor for JPA and an all-fields constructor are provided.
 */
package com.norvalio.main.api.model.resource;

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

@Entity
@Table(name = "c_user_authorize", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = @Index(columnList = "userId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserAuthorize extends IdColumn {
    // P_TYPE_WISEOS and R_TYPE_WISEOS hold the same string, as do P_TYPE_PARAOS and R_TYPE_PARAOS.
    // A stored value alone therefore cannot show which of the two constants produced it.
    public static final String P_TYPE_WISEOS = "wiseos";

    public static final String R_TYPE_WISEOS = "wiseos";
    public static final String R_TYPE_APPSERVER = "appServer";

    public static final String R_TYPE_CADAPP = "cadApp";

    public static final String P_TYPE_PARAOS = "paraos";


    public static final String R_TYPE_PARAOS = "paraos";
    public static final String R_TYPE_CAEAPP = "caeApp";


    // The flag is a Boolean with no default, so it reads null until set. Its accessors are named
    // getIsPrivate and setIsPrivate rather than isPrivate.
    @Column
    private Boolean isPrivate;

    // 属于哪个用户
    @Column
    private String userId;

    @Column
    private String platType;

    @Column
    private String resType;

    @Column
    private String resId;

    // Both timestamps map to datetime columns and keep date and time. Nothing in this class fills
    // them automatically.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    public Boolean getIsPrivate() {
        return isPrivate;
    }

    public String getUserId() {
        return userId;
    }

    public String getPlatType() {
        return platType;
    }

    public String getResType() {
        return resType;
    }

    public String getResId() {
        return resId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }


    public void setIsPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public void setPlatType(String platType) { this.platType = platType; }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    // Four consecutive String parameters (userId, platType, resType, resId) make argument swaps
    // compile unnoticed, so callers must keep this order.
    public UserAuthorize(Boolean isPrivate, String userId, String platType, String resType, String resId,
                         Date updateTime, Date createTime) {
        this.isPrivate = isPrivate;
        this.userId = userId;
        this.platType = platType;
        this.resType = resType;
        this.resId = resId;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA calls this constructor when loading rows, leaving every field null until it is
    // populated.
    public UserAuthorize() {
    }


}
