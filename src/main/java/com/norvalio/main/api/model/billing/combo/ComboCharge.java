/*
 * Maps a price entry to table c_combo_charge, pairing a combo id and a coupon id with an amount
 * and a billing type. Both ids are plain string columns with no JPA association. As a result the
 * mapping declares no foreign key, and deleting the row an id points to leaves this row in place.
 */
package com.norvalio.main.api.model.billing.combo;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 *
 * @描述：套餐价格  有优惠券
 *
 */
@Entity
@Table(name="c_combo_charge",uniqueConstraints = {@UniqueConstraint(columnNames = "id")})
@org.hibernate.annotations.Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class ComboCharge extends IdColumn {

    @Column
    private String comboId; //套餐id

    @Column
    private String couponId; //优惠券的id

    // money is a nullable Double. A null amount is persisted as is, and unboxing it throws
    // NullPointerException.
    @Column
    private Double money; //价格

    @Column
    private String billType; //计费类型

    public String getComboId() {
        return comboId;
    }

    public String getCouponId() {
        return couponId;
    }

    public Double getMoney() {
        return money;
    }

    public String getBillType() {
        return billType;
    }

    public void setComboId(String comboId) {
        this.comboId = comboId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    // comboId comes before couponId and both are String, so passing them in swapped order compiles
    // and stores each id in the other's column.
    public ComboCharge(String comboId, String couponId, Double money, String billType) {
        this.comboId = comboId;
        this.couponId = couponId;
        this.money = money;
        this.billType = billType;
    }

    // No-argument constructor needed by JPA to instantiate loaded rows.
    public ComboCharge() {
    }
}
