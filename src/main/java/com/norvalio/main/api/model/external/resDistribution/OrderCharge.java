/*
 * Maps a JPA entity onto table c_order_charge, with one row per charge order holding a bill type,
 * a coupon id, a money amount, an external order id, a charge date and a creation time.
 * OrderChargeDetail rows refer back to it by storing its id as a plain string. No JPA relation,
 * cascade or foreign key is mapped between the two. Instances live in Hibernate's second-level
 * cache with read-write concurrency.
 */
package com.norvalio.main.api.model.external.resDistribution;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * @ClassName OrderCharge
 * @Descripion 流量订单表
 **/
@Entity
@Table(name = "c_order_charge", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OrderCharge extends IdColumn {

    @Column
    private String billType;

    @Column
    private String couponId;

    @Column
    private Double money;

    // No index or unique constraint is declared, so the same external order id can be stored more
    // than once, and lookups by it scan the table.
    @Column
    private String externalOrderId;

    // Kept in a separate column from createTime. Callers must set both, because nothing in this
    // entity fills either one automatically.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date chargeDate;


    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getBillType() {
        return billType;
    }

    public String getCouponId() {
        return couponId;
    }

    public Double getMoney() {
        return money;
    }

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public Date getChargeDate() {
        return chargeDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setChargeDate(Date chargeDate) {
        this.chargeDate = chargeDate;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public OrderCharge(String billType, String couponId, Double money, String externalOrderId, Date chargeDate, Date createTime) {
        this.billType = billType;
        this.couponId = couponId;
        this.money = money;
        this.externalOrderId = externalOrderId;
        this.chargeDate = chargeDate;
        this.createTime = createTime;
    }

    // JPA needs this constructor to load rows.
    public OrderCharge() {
        super();
    }
}
