/*
 * Describes a coupon template as a JPA entity in table c_coupon_model, cached read-write in
 * Hibernate's second-level cache. Unlike the other billing tables here, it has no secondary index,
 * only the unique constraint on id. A row holds a kind, a discount, a money amount, bill types,
 * resource models and names, a users string, a status flag, and expiry and creation times. It has
 * no targetId, so a row is not tied to a single owner.
 */
package com.norvalio.main.api.model.billing.account;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_coupon_model", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CouponModel extends IdColumn {
    // Stored by name; Type has only INTELLIGENCE, so a row holding any other name cannot be mapped
    // back.
    @Column
    @Enumerated(EnumType.STRING)
    private Type couponType;
    // Discount and money are independent nullable Doubles; nothing here relates one to the other
    // or bounds their range.
    @Column
    private Double discount;
    @Column
    private String cloudType;
    // cloudType and wiseServerId are free strings with no enum mapping or entity relation.
    @Column
    private String wiseServerId;
    @Column
    private Double money;
    @Column
    private String billTypes;
    // Nullable Boolean, so three states are possible: true, false and null.
    @Column
    private Boolean status;
    @Column(columnDefinition = "longtext")
    private String resModels;
    @Column(columnDefinition = "longtext")
    private String resNames;
    // Longtext string of users; this class neither parses nor validates its format.
    @Column(columnDefinition = "longtext")
    private String users;
    // Spelled exprieTime, matching Coupon but not CouponCharge's expireTime.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date exprieTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public Type getCouponType() {
        return couponType;
    }

    public Double getDiscount() {
        return discount;
    }

    public String getCloudType() {
        return cloudType;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public Double getMoney() {
        return money;
    }

    public String getBillTypes() {
        return billTypes;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getResModels() {
        return resModels;
    }

    public String getResNames() {
        return resNames;
    }

    public String getUsers() {
        return users;
    }

    public Date getExprieTime() {
        return exprieTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCouponType(final Type couponType) {
        this.couponType = couponType;
    }

    public void setDiscount(final Double discount) {
        this.discount = discount;
    }

    public void setCloudType(final String cloudType) {
        this.cloudType = cloudType;
    }

    public void setWiseServerId(final String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setMoney(final Double money) {
        this.money = money;
    }

    public void setBillTypes(final String billTypes) {
        this.billTypes = billTypes;
    }

    public void setStatus(final Boolean status) {
        this.status = status;
    }

    public void setResModels(final String resModels) {
        this.resModels = resModels;
    }

    public void setResNames(final String resNames) {
        this.resNames = resNames;
    }

    public void setUsers(final String users) {
        this.users = users;
    }

    public void setExprieTime(final Date exprieTime) {
        this.exprieTime = exprieTime;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    // Assigns all twelve arguments to their fields in order without checks; adjacent String
    // parameters still compile when they are swapped.
    public CouponModel(final Type couponType, final Double discount, final String cloudType, final String wiseServerId,
            final Double money, final String billTypes, final Boolean status, final String resModels,
            final String resNames, final String users, final Date exprieTime, final Date createTime) {
        super();
        this.couponType = couponType;
        this.discount = discount;
        this.cloudType = cloudType;
        this.wiseServerId = wiseServerId;
        this.money = money;
        this.billTypes = billTypes;
        this.status = status;
        this.resModels = resModels;
        this.resNames = resNames;
        this.users = users;
        this.exprieTime = exprieTime;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA uses when it loads rows.
    public CouponModel() {
        super();
    }
}
