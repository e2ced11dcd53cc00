/*
 * Maps one row of the c_group_optimize table, linking a groupId to an optimizePackageId with
 * billing fields, a status string and four timestamps. Hibernate reads and writes the row through
 * the Lombok accessors. The READ_WRITE cache setting lets Hibernate keep these entities in its
 * second-level cache and lock cached entries while they are updated.
 */
package com.norvalio.main.api.model.resource;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The unique constraint is on the id column inherited from IdColumn; only groupId and
 * optimizePackageId get indexes here.
 */
@Entity
@Table(name = "c_group_optimize", uniqueConstraints = @UniqueConstraint(columnNames = {
    "id"
}), indexes = {
    @Index(columnList = "groupId"),
    @Index(columnList = "optimizePackageId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class GroupOptimize extends IdColumn {
    @Getter
    @Setter
    @Column
    private String groupId;

    @Getter
    @Setter
    @Column
    private String optimizePackageId;

    @Getter
    @Setter
    @Column
    private String billType;

    @Getter
    @Setter
    @Column
    private Boolean active;

    // Objects built with the no-arg constructor start at false; the all-args constructor
    // overwrites it, even with null.
    @Getter
    @Setter
    @Column
    private Boolean startBill = false;

    // A primitive, so it is never null in memory and starts at 1.00 unless a constructor argument
    // replaces it.
    @Getter
    @Setter
    @Column
    private double discount = 1.00D;

    @Getter
    @Setter
    @Column
    private Double price;

    @Getter
    @Setter
    @Column
    private String lastOrder;

    @Getter
    @Setter
    @Column
    private Long billTime;

    @Getter
    @Setter
    @Column
    private String status;

    // @Temporal(TIMESTAMP) keeps both date and time when writing to the datetime column.
    @Getter
    @Setter
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lockTime;

    @Getter
    @Setter
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;

    @Getter
    @Setter
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    @Getter
    @Setter
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    // Assigns every argument with no checks; because discount is a primitive double, passing a
    // null Double here throws NullPointerException when it is unboxed.
    public GroupOptimize(String groupId, String optimizePackageId, String billType, Boolean active,
            Boolean startBill, double discount, Double price, String lastOrder, Long billTime, String status,
            Date lockTime, Date expireTime, Date updateTime, Date createTime) {
        super();
        this.groupId = groupId;
        this.optimizePackageId = optimizePackageId;
        this.billType = billType;
        this.active = active;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.lockTime = lockTime;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // JPA uses this constructor for loaded rows; every field starts null except startBill and
    // discount.
    public GroupOptimize() {
        super();
    }

}
