/*
 * Maps one row of the c_org_cae_app table, tying an appId to an orgId and a targetId, with a name,
 * region, zone, paraCloudId, billing settings, a status string and three timestamps. Unlike the
 * OrgApp mapping it has no lockTime column. Hibernate reads and writes it through the Lombok
 * accessors and may cache it under the READ_WRITE strategy. The id and its unique constraint come
 * from IdColumn.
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
 * The appId, orgId and targetId columns each get their own index; name, paraCloudId and the
 * billing columns have none.
 */
@Entity
@Table(name = "c_org_cae_app", uniqueConstraints = @UniqueConstraint(columnNames = {
    "id"
}), indexes = {
    @Index(columnList = "appId"),
    @Index(columnList = "orgId"),
    @Index(columnList = "targetId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OrgCaeApp extends IdColumn {

    @Getter
    @Setter
    @Column
    private String regionId;

    @Getter
    @Setter
    @Column
    private String name;

    @Getter
    @Setter
    @Column
    private String zoneId;

    @Getter
    @Setter
    @Column
    private String paraCloudId;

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

    // Starts at false only for objects built with the no-arg constructor; the all-args constructor
    // can set it to null.
    @Getter
    @Setter
    @Column
    private Boolean startBill = false;

    // A primitive that starts at 1.00 and can never hold null, unlike the Double price beside it.
    @Getter
    @Setter
    @Column
    private double discount = 1.00D;

    @Getter
    @Setter
    @Column
    private Double price;

    // Boolean wrappers, so active and trial can be null as well as true or false.
    @Getter
    @Setter
    @Column
    private Boolean active;

    @Getter
    @Setter
    @Column
    private Boolean trial;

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

    // Stored as a datetime column with time-of-day precision through @Temporal(TIMESTAMP).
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

    // Assigns every argument directly; this order puts startBill, discount and price before active
    // and trial, which differs from OrgApp and UserApp. A null Double passed as discount throws
    // NullPointerException on unboxing.
    public OrgCaeApp(String regionId, String name, String zoneId, String paraCloudId, String appId, String orgId,
            String targetId, String billType, Boolean startBill, double discount, Double price, Boolean active,
            Boolean trial, String lastOrder, Long billTime, String status, Date expireTime, Date updateTime,
            Date createTime) {
        super();
        this.regionId = regionId;
        this.name = name;
        this.zoneId = zoneId;
        this.paraCloudId = paraCloudId;
        this.appId = appId;
        this.orgId = orgId;
        this.targetId = targetId;
        this.billType = billType;
        this.startBill = startBill;
        this.discount = discount;
        this.price = price;
        this.active = active;
        this.trial = trial;
        this.lastOrder = lastOrder;
        this.billTime = billTime;
        this.status = status;
        this.expireTime = expireTime;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // Used by JPA when it loads rows; all fields start null except startBill and discount.
    public OrgCaeApp() {
        super();
    }

}
