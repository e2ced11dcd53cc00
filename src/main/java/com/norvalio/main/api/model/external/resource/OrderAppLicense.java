/*
 * Maps each row of table c_order_app_license to a license order for an app, indexed by
 * externalOrderId. It carries the same set of values as OrderApp: app id, bill type, deploy,
 * counts, month, status, remark and creation time. Because both classes map the same value set to
 * separate tables, a change to one layout has to be repeated on the other to keep them alike.
 * Nothing is validated or derived here, and the second-level cache uses read-write mode.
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
@Table(name = "c_order_app_license", uniqueConstraints = {@UniqueConstraint(columnNames = "id")},indexes = {@Index(columnList = "externalOrderId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)//启动二级缓存
public class OrderAppLicense extends IdColumn {
    @Column
    private String externalOrderId;
    @Column
    private String appId;
    @Column
    private String billType;
    // All three quantity fields are nullable Integer wrappers; code that unboxes them must handle
    // null or it will throw NullPointerException.
    @Column
    private Integer deploy;
    @Column
    private Integer counts;
    @Column
    private Integer month;
    @Column
    private String status;
    // The longtext definition is passed unchanged to the schema DDL, so it depends on a database
    // that supports that type, such as MySQL.
    @Column(columnDefinition="longtext")
    private String remark;
    // The datetime column plus TIMESTAMP temporal type preserves both the date and the time of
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

    // The same mutable Date instance is returned, so a caller that changes it alters the entity's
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

    // The parameter order matches OrderApp's constructor, so one argument list builds either
    // class. appId, billType and status are all Strings and can be swapped silently, and
    // createTime is stored exactly as passed.
    public OrderAppLicense(String externalOrderId, String appId, String billType, Integer deploy, Integer counts, Integer month, String status, String remark, Date createTime) {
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
    // JPA needs this constructor to create instances when loading rows.
    public OrderAppLicense() {
    }
}
