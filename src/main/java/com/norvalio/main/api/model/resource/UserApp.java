/*
 * Maps one row of the c_user_app table, tying an appId to a userId and a targetId, with region,
 * zone and wiseServerId placement fields, billing settings, a status string and four timestamps.
 * It has the same columns and constructor order as OrgApp, with userId in the place of orgId.
 * Hibernate reads and writes it through the Lombok accessors and may keep it in the second-level
 * cache under the READ_WRITE strategy. The id and its uniqueness come from IdColumn.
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
 * Separate single-column indexes cover appId, userId and targetId; a query on userId and appId
 * together can use only one of them.
 */
@Entity
@Table(name = "c_user_app", uniqueConstraints = @UniqueConstraint(columnNames = {
    "id"
}), indexes = {
    @Index(columnList = "appId"),
    @Index(columnList = "userId"),
    @Index(columnList = "targetId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserApp extends IdColumn {

    @Getter
    @Setter
    @Column
    private String regionId;

    @Getter
    @Setter
    @Column
    private String zoneId;

    @Getter
    @Setter
    @Column
    private String wiseServerId;

    @Getter
    @Setter
    @Column
    private String appId;

    @Getter
    @Setter
    @Column
    private String userId;

    @Getter
    @Setter
    @Column
    private String targetId;

    @Getter
    @Setter
    @Column
    private String billType;

    // Both active and trial are wrapper types, so a row can hold null in either column.
    @Getter
    @Setter
    @Column
    private Boolean active;

    @Getter
    @Setter
    @Column
    private Boolean trial;

    // Starts at false only when the no-arg constructor is used; the all-args constructor
    // overwrites it with its argument, even null.
    @Getter
    @Setter
    @Column
    private Boolean startBill = false;

    // A primitive starting at 1.00, so it reads as 1.00 on a new entity until set; the price field
    // beside it stays null until assigned.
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

    // Each of the four Date fields maps to a datetime column and keeps both date and time through
    // @Temporal(TIMESTAMP).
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

    // Copies arguments positionally with no checks; discount is a primitive double, so passing a
    // null Double at the call site throws NullPointerException on unboxing.
    public UserApp(String regionId, String zoneId, String wiseServerId, String appId, String userId, String targetId,
            String billType, Boolean active, Boolean trial, Boolean startBill, double discount, Double price,
            String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime,
            Date createTime) {
        super();
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.appId = appId;
        this.userId = userId;
        this.targetId = targetId;
        this.billType = billType;
        this.active = active;
        this.trial = trial;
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

    // JPA needs this constructor to instantiate loaded rows; only startBill and discount start
    // with non-null values.
    public UserApp() {
        super();
    }

}
