/*
 * Maps one row of the c_org_app table, tying an appId to an orgId and a targetId, with region,
 * zone and wiseServerId placement fields, billing settings, a status string and four timestamps.
 * Hibernate accesses the columns through the Lombok accessors and may serve them from its
 * second-level cache under the READ_WRITE strategy. The id and its unique constraint come from
 * IdColumn, and the appId, orgId and targetId columns each get their own index.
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
 * Three separate single-column indexes are declared, not one composite index, so a lookup by orgId
 * and appId together can use only one of them.
 */
@Entity
@Table(name = "c_org_app", uniqueConstraints = @UniqueConstraint(columnNames = {
    "id"
}), indexes = {
    @Index(columnList = "appId"),
    @Index(columnList = "orgId"),
    @Index(columnList = "targetId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OrgApp extends IdColumn {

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
    private String orgId;

    @Getter
    @Setter
    @Column
    private String targetId;

    @Getter
    @Setter
    @Column
    private String billType;

    // The wrapper types on active and trial allow a null column value, so callers must handle null
    // as well as true and false.
    @Getter
    @Setter
    @Column
    private Boolean active;

    @Getter
    @Setter
    @Column
    private Boolean trial;

    // Starts at false only when the no-arg constructor is used; the all-args constructor replaces
    // it with whatever it receives, including null.
    @Getter
    @Setter
    @Column
    private Boolean startBill = false;

    // A primitive defaulting to 1.00, so it never reads as null; the all-args constructor takes a
    // primitive too, so unboxing a null Double at the call site throws NullPointerException.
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

    // Each of the four Date fields maps to a datetime column with full timestamp precision.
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

    // Arguments are positional and assigned without validation; the order here (active, trial,
    // startBill, discount) differs from OrgCaeApp's constructor, so arguments copied between the
    // two land in the wrong fields.
    public OrgApp(String regionId, String zoneId, String wiseServerId, String appId, String orgId, String targetId,
            String billType, Boolean active, Boolean trial, Boolean startBill, double discount, Double price,
            String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime,
            Date createTime) {
        super();
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.appId = appId;
        this.orgId = orgId;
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

    // JPA requires this constructor to instantiate loaded rows; only startBill and discount get
    // non-null starting values.
    public OrgApp() {
        super();
    }

}
