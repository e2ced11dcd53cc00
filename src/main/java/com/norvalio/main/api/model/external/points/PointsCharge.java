/*
 * Maps a JPA entity onto table c_charge_point. Each row records a points charge for a targetId
 * with its code, type, source, remark, amount, creator, approver, approval state and times. The
 * two enum fields marked @Enumerated are stored by name, while approveType uses the JPA default
 * ordinal mapping. The table is indexed on targetId for lookups by target, and rows sit in
 * Hibernate's second-level cache with read-write concurrency. Every property is a plain field with
 * a getter and setter, so the entity checks nothing itself; callers fill fields in any order
 * before persisting.
 */
package com.norvalio.main.api.model.external.points;

import com.norvalio.main.api.model.billing.account.ApproveType;
import com.norvalio.main.api.model.billing.account.ChargeSource;
import com.norvalio.main.api.model.billing.account.ChargeType;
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

/**
 * @ClassName PointsCharge
 * @Descripion 积分充值表
 **/
@Entity
@Table(name = "c_charge_point", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
},indexes = {
        @Index(columnList = "targetId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PointsCharge extends IdColumn {

    @Column
    private String code;

    @Column
    private String targetId;

    // Stored as the constant's name, so reordering ChargeType constants is harmless. Renaming a
    // constant makes loading older rows that hold the old name fail.
    @Column
    @Enumerated(EnumType.STRING)
    private ChargeType chargeType;

    // Also stored by name. The column name is derived from the field name chargeSoruce, so
    // renaming the field changes which column is mapped.
    @Column
    @Enumerated(EnumType.STRING)
    private ChargeSource chargeSoruce;

    // The longtext type lets a generated schema hold remarks longer than the default 255-character
    // length that applies to the other String columns.
    @Column(columnDefinition = "longtext")
    private String remark;

    @Column
    private Double point;

    @Column
    private String creatorId;

    @Column
    private String creatorName;

    @Column
    private String approverId;

    @Column
    private String approverName;

    // Without @Enumerated this enum is stored by ordinal. Inserting or reordering ApproveType
    // constants therefore shifts the meaning of rows already saved.
    @Column
    private ApproveType approveType;

    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date approveTime;

    @Column(columnDefinition="datetime")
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


    public Double getPoint() {
        return point;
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

    public void setCode(String code) {
        this.code = code;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setChargeType(ChargeType chargeType) {
        this.chargeType = chargeType;
    }

    public void setChargeSoruce(ChargeSource chargeSoruce) {
        this.chargeSoruce = chargeSoruce;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


    public void setPoint(Double point) {
        this.point = point;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setApproverId(String approverId) {
        this.approverId = approverId;
    }

    public void setApproverName(String approverName) {
        this.approverName = approverName;
    }

    public void setApproveType(ApproveType approveType) {
        this.approveType = approveType;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Assigns all thirteen mapped fields but not the inherited id. The superclass constructor
    // still runs implicitly.
    public PointsCharge(String code, String targetId, ChargeType chargeType, ChargeSource chargeSoruce, String remark, Double point, String creatorId, String creatorName, String approverId, String approverName, ApproveType approveType, Date approveTime, Date createTime) {
        this.code = code;
        this.targetId = targetId;
        this.chargeType = chargeType;
        this.chargeSoruce = chargeSoruce;
        this.remark = remark;
        this.point = point;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.approverId = approverId;
        this.approverName = approverName;
        this.approveType = approveType;
        this.approveTime = approveTime;
        this.createTime = createTime;
    }

    // JPA uses this constructor when loading rows, and every field starts null.
    public PointsCharge() {
        super();
    }
}
