/*
 * Records a coupon charge against a target as a JPA entity in table c_charge_coupon, indexed on
 * targetId and kept in Hibernate's read-write second-level cache. Each row carries the coupon's
 * own attributes (face value, active flag, bill types and expiry) together with a code, a source,
 * a remark, the creator and the approver, an ApproveType state, and the approval and creation
 * times. Unlike AccountCharge it has no ChargeType, and nothing in this class creates or alters a
 * Coupon.
 */
package com.norvalio.main.api.model.billing.account;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_charge_coupon", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) }, indexes = @Index(columnList = "targetId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CouponCharge extends IdColumn {
    @Column
    private String code;
    @Column
    private String targetId;
    // Stored by constant name, so renaming a ChargeSource constant breaks the mapping of existing
    // rows.
    @Column
    @Enumerated(EnumType.STRING)
    private ChargeSource chargeSoruce;
    @Column(columnDefinition = "longtext")
    private String remark;
    @Column
    private Double face;
    // Nullable Boolean; a missing value reads back as null, not false.
    @Column
    private Boolean active;
    @Column
    private String billTypes;
    // Spelled expireTime here but exprieTime in Coupon and CouponModel, so copying between them
    // needs the accessors matched by hand.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;
    // Creator and approver are each stored as an id string and a name string with no relation
    // mapping, so the names stay as written unless they are set again.
    @Column
    private String creatorId;
    @Column
    private String creatorName;
    @Column
    private String approverId;
    @Column
    private String approverName;
    // Persisted as an ordinal because no @Enumerated annotation is given: WAITING is 0, APPROVED
    // is 1 and DECLINE is 2.
    @Column
    private ApproveType approveType;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approveTime;
    // The creation and approval times are separate columns, and this class fills in neither of
    // them.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getCode() {
        return code;
    }

    public String getTargetId() {
        return targetId;
    }

    public ChargeSource getChargeSoruce() {
        return chargeSoruce;
    }

    public String getRemark() {
        return remark;
    }

    public Double getFace() {
        return face;
    }

    public Boolean getActive() {
        return active;
    }

    public String getBillTypes() {
        return billTypes;
    }

    // Returns the stored Date object itself rather than a copy.
    public Date getExpireTime() {
        return expireTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getApproverId() {
        return approverId;
    }

    public String getApproverName() {
        return approverName;
    }

    public ApproveType getApproveType() {
        return approveType;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setChargeSoruce(final ChargeSource chargeSoruce) {
        this.chargeSoruce = chargeSoruce;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setFace(final Double face) {
        this.face = face;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    public void setBillTypes(final String billTypes) {
        this.billTypes = billTypes;
    }

    public void setExpireTime(final Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setCreatorId(final String creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreatorName(final String creatorName) {
        this.creatorName = creatorName;
    }

    public void setApproverId(final String approverId) {
        this.approverId = approverId;
    }

    public void setApproverName(final String approverName) {
        this.approverName = approverName;
    }

    public void setApproveType(final ApproveType approveType) {
        this.approveType = approveType;
    }

    public void setApproveTime(final Date approveTime) {
        this.approveTime = approveTime;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    // Assigns all fifteen arguments in field order without checks. Long runs of String and Date
    // parameters mean swapped arguments still compile, so callers must keep the order face,
    // active, billTypes, expireTime, and the creator before the approver.
    public CouponCharge(final String code, final String targetId, final ChargeSource chargeSoruce, final String remark,
            final Double face, final Boolean active, final String billTypes, final Date expireTime,
            final String creatorId, final String creatorName, final String approverId, final String approverName,
            final ApproveType approveType, final Date approveTime, final Date createTime) {
        super();
        this.code = code;
        this.targetId = targetId;
        this.chargeSoruce = chargeSoruce;
        this.remark = remark;
        this.face = face;
        this.active = active;
        this.billTypes = billTypes;
        this.expireTime = expireTime;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.approverId = approverId;
        this.approverName = approverName;
        this.approveType = approveType;
        this.approveTime = approveTime;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA requires to create entity instances.
    public CouponCharge() {
        super();
    }
}
