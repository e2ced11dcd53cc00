/*
 * Persists one application line of an external order: the order it belongs to, the application
 * template chosen, billing type, deployment mode, quantity, purchase months and status, plus a
 * free-text remark and a creation time. Callers build a row either with the full constructor or
 * with the empty constructor followed by setters. Each getter returns its stored field unchanged.
 * Many rows can share one order identifier, so an order's items are found through that column
 * rather than the primary key. Nothing here validates or derives a value.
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

/**
 * Maps to table c_order_cae_app. The unique constraint names an id column that this class does not
 * declare, so it depends on the IdColumn parent. The index on externalOrderId is not unique, so
 * one order may own several rows, and lookups by order use the index. READ_WRITE lets Hibernate's
 * second-level cache hold instances while keeping them consistent with updates made through
 * Hibernate.
 */
@Entity
@Table(name = "c_order_cae_app",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes={@Index(columnList = "externalOrderId")})
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class OrderCaeApp extends IdColumn {

    /**
     * 对应订单id
     */
    @Column
    private String externalOrderId;

    /**
     * 云应用模板id
     */
    @Column
    private String appId;

    /**
     * 计费类型
     */
    @Column
    private String billType;

    /**
     * 部署方式
     */
    @Column
    private Integer deploy;

    /**
     * 数量
     */
    @Column
    private Integer counts;

    /**
     * 购买时长,单位:月
     */
    @Column
    private Integer month;

    /**
     * 状态
     */
    @Column
    private String status;

    // columnDefinition is copied verbatim into generated DDL, so this column is longtext whatever
    // the dialect, and remarks are not held to the default 255-character string length.
    @Column(columnDefinition="longtext")
    private String remark;

    // TIMESTAMP keeps the time of day as well as the date. The getter returns this same mutable
    // Date, so changing it in place changes the entity.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getAppId() {
        return appId;
    }

    public String getBillType() {
        return billType;
    }

    public Integer getDeploy() {
        return deploy;
    }

    // Returns null when the row has no value; unboxing it, as in counts * month, then throws
    // NullPointerException.
    public Integer getCounts() {
        return counts;
    }

    public Integer getMonth() {
        return month;
    }

    public String getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setDeploy(Integer deploy) {
        this.deploy = deploy;
    }

    public void setCounts(Integer counts) {
        this.counts = counts;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // deploy, counts and month are adjacent Integers, so swapping two of them still compiles: new
    // OrderCaeApp(o, a, b, 1, 3, 12, s, r, t) gives deploy 1, counts 3, month 12. Here month comes
    // before status, while OrderDisk takes status first.
    public OrderCaeApp(String externalOrderId, String appId, String billType, Integer deploy, Integer counts, Integer month, String status, String remark, Date createTime) {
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

    // JPA instantiates entities through a no-argument constructor when loading rows. Every field
    // declared here starts as null.
    public OrderCaeApp() {
    }
}
