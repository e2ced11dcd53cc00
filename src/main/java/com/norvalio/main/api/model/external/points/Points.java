/*
 * Maps a JPA entity onto table c_points, with one row per points entry tied to an orderId and an
 * account, plus a description, a remark and a creation timestamp. Rows are cached in Hibernate's
 * second-level cache with read-write concurrency. Changes written through Hibernate update that
 * cache, but SQL run outside Hibernate does not.
 */
package com.norvalio.main.api.model.external.points;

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
 * 积分表
 */
@Entity
@Table(name = "c_points", uniqueConstraints = {
    @UniqueConstraint(columnNames = "id")
},indexes = {

        @Index(columnList = "orderId")
      })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Points extends IdColumn {

 	// Covered by the table's orderId index, so lookups by order id avoid a full scan. No
 	// uniqueness is enforced, so one order may have several rows.
 	@Column
	private String orderId;

    @Column
    private Double points;

    @Column
    private String account;

    @Column
    private String descri;

    @Column
    private String remark;

    // The columnDefinition only shapes generated DDL. TIMESTAMP keeps both the date and the time
    // of day of the Date.
    @Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getOrderId() {
        return orderId;
    }
    public Double getPoints() {
        return points;
    }
    public String getAccount() {
        return account;
    }
    public String getDescri() {
        return descri;
    }
    public String getRemark() {
        return remark;
    }
    public Date getCreateTime() {
        return createTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public void setPoints(Double points) {
        this.points = points;
    }
    public void setAccount(String account) {
        this.account = account;
    }
    public void setDescri(String descri) {
        this.descri = descri;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    public Points(String orderId, Double points, String account, String descri, String remark, Date createTime) {
        super();
        this.orderId = orderId;
        this.points = points;
        this.account = account;
        this.descri = descri;
        this.remark = remark;
        this.createTime = createTime;
    }
    // JPA needs this constructor to instantiate rows on load, and it leaves every field null.
    public Points() {
        super();
    }

}
