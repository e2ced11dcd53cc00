/*
 * Records one balance movement against a target as a JPA entity in table c_charge_account, indexed
 * on targetId and held in Hibernate's read-write second-level cache. Each row carries a code, a
 * direction (ChargeType), a source (ChargeSource), an amount, a remark, the creator and the
 * approver, an ApproveType state, and the creation and approval times. The class only holds these
 * values; nothing here reads or changes an Account balance.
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
@Table(name = "c_charge_account", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) }, indexes = @Index(columnList = "targetId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AccountCharge extends IdColumn {
    @Column
    private String code;
    @Column
    private String targetId;
    // Stored as the constant's name, so renaming a ChargeType constant leaves existing rows with
    // names that no longer map to any constant.
    @Column
    @Enumerated(EnumType.STRING)
    private ChargeType chargeType;
    // Also stored by name; other code must use the field and accessor spelling chargeSoruce as it
    // stands.
    @Column
    @Enumerated(EnumType.STRING)
    private ChargeSource chargeSoruce;
    // Declared as longtext in the DDL instead of the default 255-character column, so long remarks
    // fit.
    @Column(columnDefinition = "longtext")
    private String remark;
    @Column
    private Double balance;
    @Column
    private String creatorId;
    @Column
    private String creatorName;
    @Column
    private String approverId;
    @Column
    private String approverName;
    // This field has no @Enumerated annotation, so JPA stores the constant's ordinal: WAITING is
    // 0, APPROVED is 1 and DECLINE is 2. Reordering ApproveType, or inserting a constant into it,
    // changes the meaning of rows already stored.
    @Column
    private ApproveType approveType;
    // Both timestamps are stored as datetime with the time of day kept, and each stays null until
    // a caller sets it.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approveTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getCode() {
        return code;
    }

    public String getTargetId() {
        return targetId;
    }

    public ChargeType getChargeType() {
        return chargeType;
    }

    public ChargeSource getChargeSoruce() {
        return chargeSoruce;
    }

    public String getRemark() {
        return remark;
    }

    public Double getBalance() {
        return balance;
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

    public void setChargeType(final ChargeType chargeType) {
        this.chargeType = chargeType;
    }

    public void setChargeSoruce(final ChargeSource chargeSoruce) {
        this.chargeSoruce = chargeSoruce;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setBalance(final Double balance) {
        this.balance = balance;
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

    // Assigns all thirteen arguments to their fields in declaration order without checks;
    // neighbouring parameters share types such as String and Date, so swapped arguments still
    // compile.
    public AccountCharge(final String code, final String targetId, final ChargeType chargeType,
            final ChargeSource chargeSoruce, final String remark, final Double balance, final String creatorId,
            final String creatorName, final String approverId, final String approverName, final ApproveType approveType,
            final Date approveTime, final Date createTime) {
        super();
        this.code = code;
        this.targetId = targetId;
        this.chargeType = chargeType;
        this.chargeSoruce = chargeSoruce;
        this.remark = remark;
        this.balance = balance;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.approverId = approverId;
        this.approverName = approverName;
        this.approveType = approveType;
        this.approveTime = approveTime;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA uses to create instances when it loads rows.
    public AccountCharge() {
        super();
    }
}
