/*
 * Persists one membership link in table c_share_group_user as a pair of plain string ids, a share
 * group id and a user id. Both columns are indexed, so lookups from either side avoid a full scan.
 * Only id is unique, so the schema does not stop the same pair being stored twice.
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
 * READ_WRITE second-level caching also covers these link rows, so changes made by direct SQL are
 * not reflected in cached copies.
 */
@Entity
@Table(name = "c_share_group_user", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {@Index(columnList = "shareGroupId"), @Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ShareGroupUser extends IdColumn {

    @Column
    private String shareGroupId; //共享组id
    @Column
    private String userId; //用户id

    public ShareGroupUser(String shareGroupId, String userId) {
        this.shareGroupId = shareGroupId;
        this.userId = userId;
    }

    public String getShareGroupId() {
        return shareGroupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setShareGroupId(String shareGroupId) {
        this.shareGroupId = shareGroupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // JPA uses this to build loaded rows; both ids stay null until Hibernate sets them.
    public ShareGroupUser() {
    }
}
