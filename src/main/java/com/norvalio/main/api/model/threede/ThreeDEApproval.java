/*
 * Maps one row of table c_3de_approval, holding a userId, an alias, a groupId, an approver, an
 * approval state and two timestamps. The non-unique index on groupId lets lookups by that column
 * avoid a full table scan. Reads may come from Hibernate's read-write second-level cache.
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
 * 3de账号审批
 */
@Entity
@Table(
        name = "c_3de_approval",
        uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {
                @Index(columnList = "groupId")
        }
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ThreeDEApproval extends IdColumn {

    @Column
    private String userId;
    @Column
    private String alias;
    // A plain string with no JPA association, so no join or foreign key is generated for it.
    @Column
    private String groupId;
    @Column
    private String approver;

    // With no @Enumerated annotation, JPA stores this enum by ordinal: WAITING is 0, APPROVED is 1
    // and DECLINE is 2. Reordering or inserting constants changes the meaning of existing rows.
    @Column
    private ThreeDEApproveType approveType;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approvalTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getUserId() {
        return userId;
    }

    public String getAlias() {
        return alias;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getApprover() {
        return approver;
    }

    public ThreeDEApproveType getApproveType() {
        return approveType;
    }

    public Date getApprovalTime() {
        return approvalTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public void setApproveType(ThreeDEApproveType approveType) {
        this.approveType = approveType;
    }

    public void setApprovalTime(Date approvalTime) {
        this.approvalTime = approvalTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Positional in field order, and the id is left unset. approvalTime comes before createTime,
    // and swapping those two Dates still compiles.
    public ThreeDEApproval(String userId, String alias, String groupId, String approver, ThreeDEApproveType approveType, Date approvalTime, Date createTime) {
        this.userId = userId;
        this.alias = alias;
        this.groupId = groupId;
        this.approver = approver;
        this.approveType = approveType;
        this.approvalTime = approvalTime;
        this.createTime = createTime;
    }

    public ThreeDEApproval() {
    }
}
