/*
 * Maps a JPA entity onto table c_order_charge_detail, with one row per target under a charge: the
 * owning OrderCharge id, the target's id and name, a money amount and a charge date. The owner is
 * held as a plain string id rather than a mapped association. Loading a detail therefore never
 * loads its OrderCharge, and removing an order leaves its details in place. Rows are cached in
 * Hibernate's second-level cache with read-write concurrency.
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
 * @ClassName OrderChargeDetail
 * @Descripion 组织流量日账单明细表
 **/
@Entity
@Table(name = "c_order_charge_detail", uniqueConstraints = {
        @UniqueConstraint(columnNames = "id")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OrderChargeDetail extends IdColumn{
    // No index is declared on this column, so fetching all details of one order scans the table.
    @Column
    private String orderChargeId;

    @Column
    private String targetId;

    @Column
    private Double money;

    // The name is stored alongside targetId. Nothing here keeps it in step if the target is later
    // renamed.
    @Column
    private String targetName;


    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date chargeDate;

    public String getOrderChargeId() {
        return orderChargeId;
    }

    public String getTargetId() {
        return targetId;
    }

    public Double getMoney() {
        return money;
    }

    public String getTargetName() {
        return targetName;
    }

    public Date getChargeDate() {
        return chargeDate;
    }

    public void setOrderChargeId(String orderChargeId) {
        this.orderChargeId = orderChargeId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setChargeDate(Date chargeDate) {
        this.chargeDate = chargeDate;
    }

    public OrderChargeDetail(String orderChargeId, String targetId, Double money, String targetName, Date chargeDate) {
        this.orderChargeId = orderChargeId;
        this.targetId = targetId;
        this.money = money;
        this.targetName = targetName;
        this.chargeDate = chargeDate;
    }
    public OrderChargeDetail() {
        super();
    }
}
