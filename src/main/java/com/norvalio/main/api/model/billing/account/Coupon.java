/*
 * Holds one coupon issued to a target as a JPA entity in table c_coupon, indexed on targetId and
 * kept in Hibernate's read-write second-level cache. The applicable bill types, resource models
 * and resource names are plain strings whose format is not enforced here. The active flag and the
 * expiry time are stored values that nothing in this class checks or updates.
 */
package com.norvalio.main.api.model.billing.account;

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
@Table(name = "c_coupon", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) }, indexes = @Index(columnList = "targetId"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Coupon extends IdColumn {

    /**
     * 所属用户
     */
    @Column
    private String targetId;

    /**
     * 面值
     */
    @Column
    private Double face;

    /**
     * 花费的金额
     */
    @Column
    private Double money;

    /**
     * 使用的账单类别
     */
    @Column
    private String billTypes;

    /**
     * 资源模型
     */
    @Column(columnDefinition = "longtext")
    private String resModels;

    /**
     * 资源名称
     */
    @Column(columnDefinition = "longtext")
    private String resNames;

    /**
     * 是否激活
     */
    @Column
    private Boolean active;

    /**
     * 到期时间
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date exprieTime;

    // Free-form description, declared longtext so it is not held to the default column length.
    @Column(columnDefinition = "longtext")
    private String descri;

    // Creation timestamp; this class never sets it on its own, so it stays null unless a caller
    // supplies it.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getTargetId() {
        return targetId;
    }

    public Double getFace() {
        return face;
    }

    public Double getMoney() {
        return money;
    }

    public String getBillTypes() {
        return billTypes;
    }

    public String getResModels() {
        return resModels;
    }

    public String getResNames() {
        return resNames;
    }

    // Returns a Boolean that may be null, so callers that unbox it need a null check.
    public Boolean getActive() {
        return active;
    }

    // Returns the stored Date object itself, so a caller that mutates it changes this entity's
    // expiry.
    public Date getExprieTime() {
        return exprieTime;
    }

    public String getDescri() {
        return descri;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setFace(final Double face) {
        this.face = face;
    }

    public void setMoney(final Double money) {
        this.money = money;
    }

    public void setBillTypes(final String billTypes) {
        this.billTypes = billTypes;
    }

    public void setResModels(final String resModels) {
        this.resModels = resModels;
    }

    public void setResNames(final String resNames) {
        this.resNames = resNames;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    public void setExprieTime(final Date exprieTime) {
        this.exprieTime = exprieTime;
    }

    public void setDescri(final String descri) {
        this.descri = descri;
    }

    public void setCreateTime(final Date createTime) {
        this.createTime = createTime;
    }

    // Copies each argument into its field without validation. billTypes maps to a column of the
    // default JPA length of 255 characters, while resModels and resNames are longtext. The
    // parameter order differs from CouponCharge's constructor, so match values by name when
    // copying between the two.
    public Coupon(final String targetId, final Double face, final Double money, final String billTypes,
            final String resModels, final String resNames, final Boolean active, final Date exprieTime,
            final String descri, final Date createTime) {
        super();
        this.targetId = targetId;
        this.face = face;
        this.money = money;
        this.billTypes = billTypes;
        this.resModels = resModels;
        this.resNames = resNames;
        this.active = active;
        this.exprieTime = exprieTime;
        this.descri = descri;
        this.createTime = createTime;
    }

    // No-argument constructor that JPA needs to create the entity when it reads a row.
    public Coupon() {
        super();
    }
}
