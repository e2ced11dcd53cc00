/*
 * Maps each row of table c_order_app to an order record for an app, keyed for lookup by
 * externalOrderId. A row holds the app id, the bill type, three integer quantities (deploy,
 * counts, month), a status string, a free-text remark and a creation timestamp. Each value is
 * stored exactly as set, because the class does no validation or derivation. The second-level
 * cache runs in read-write mode, and the index on externalOrderId lets queries that filter by that
 * column avoid scanning the table.
 */
package com.norvalio.main.api.model.external.resource;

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
@Table(name = "c_order_app", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},indexes = {@Index(columnList = "externalOrderId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderApp extends IdColumn {
    @Column
    private String externalOrderId;
    @Column
    private String appId;
    @Column
    private String billType;
    // deploy, counts and month are Integer wrappers, so they can hold null; unboxing a null one
    // into an int throws NullPointerException.
    @Column
    private Integer deploy;
    @Column
    private Integer counts;
    @Column
    private Integer month;
    @Column
    private String status;
    // columnDefinition is copied into generated DDL as written, so this relies on a database that
    // knows the longtext type, as MySQL does.
    @Column(columnDefinition="longtext")
    private String remark;
    // Together, the datetime column and TIMESTAMP temporal type keep both the date and the time of
    // day.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {return externalOrderId;}

    public String getAppId() {return appId;}

    public String getBillType() {return billType;}

    public Integer getDeploy() {
        return deploy;
    }

    public Integer getCounts() {
        return counts;
    }

    public Integer getMonth() {
        return month;
    }

    public String getStatus() {return status;}

    public String getRemark() {return remark;}

    // Returns the stored Date object itself, so mutating the returned value changes this entity's
    // state.
    public Date getCreateTime() {return createTime;}

    public void setExternalOrderId(String externalOrderId) {this.externalOrderId = externalOrderId;}

    public void setAppId(String appId) {this.appId = appId;}

    public void setBillType(String billType) {this.billType = billType;}

    public void setDeploy(Integer deploy) {
        this.deploy = deploy;
    }

    public void setCounts(Integer counts) {
        this.counts = counts;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setStatus(String status) {this.status = status;}

    public void setRemark(String remark) {this.remark = remark;}

    public void setCreateTime(Date createTime) {this.createTime = createTime;}

    // Values are positional, and billType, status and remark are all Strings, so mixing up any of
    // them still compiles. createTime is taken as given and is never filled in automatically.
    public OrderApp(String externalOrderId, String appId, String billType, Integer deploy, Integer counts, Integer month, String status, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.appId = appId;
        this.billType = billType;
        this.deploy = deploy;
        this.counts = counts;
        this.month = month;
        this.status = status;
        this.remark = remark;
        this.createTime = createTime;
    }
    // JPA instantiates the entity through this constructor when reading rows.
    public OrderApp() {
    }
}
