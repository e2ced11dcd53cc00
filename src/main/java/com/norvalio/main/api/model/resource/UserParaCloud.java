/*
 * JPA entity for the c_user_paracloud table, with one row per record, holding region, zone,
 * paracloud id, target id, billing and status data plus three timestamps. Each field is a plain
 * column read and written through its getter and setter, with no logic between them. The table is
 * indexed on paraCloudId and targetId so that lookups by either value need no full scan. The
 * READ_WRITE cache annotation lets Hibernate keep loaded rows in its second-level cache while
 * updates still go through.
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * <p>User Para Cloud Pojo</p>
 */
@Entity
@Table(name = "c_user_paracloud", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "paraCloudId"),
		@Index(columnList = "targetId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserParaCloud extends IdColumn {

	@Column
	private String regionId;	// region Id
	
	@Column
	private String zoneId;		// zone Id
	
	@Column
	private String paraCloudId;	// paracloud id
	
	@Column
	private String targetId;	// target id
	
	@Column
	private String billType;	// bill type
	
	// The field is a primitive boolean, so it cannot hold null and is false until set; unlike the
	// other fields, its getter is named isActive.
	@Column
	private boolean active;		// active
	
	@Column
	private String lastOrder;	// last order Id
	
	@Column
	private String status;		// para cloud status
	
	// The datetime column type with TIMESTAMP keeps both date and time of day, not just the date.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expireTime;	// expire time
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;	// update time
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;	// create time
	
	public String getRegionId() {
		return this.regionId;
	}
	
	public String getZoneId() {
		return this.zoneId;
	}
	
	public String getParaCloudId() {
		return this.paraCloudId;
	}
	
	public String getTargetId() {
		return this.targetId;
	}
	
	public String getBillType() {
		return this.billType;
	}
	
	public boolean isActive() {
		return this.active;
	}
	
	public String getLastOrder() {
		return this.lastOrder;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public Date getExpireTime() {
		return this.expireTime;
	}
	
	public Date getUpdateTime() {
		return this.updateTime;
	}
	
	public Date getCreateTime() {
		return this.createTime;
	}
	
	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}
	
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	
	public void setParaCloudId(String paraCloudId) {
		this.paraCloudId = paraCloudId;
	}
	
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	public void setBillType(String billType) {
		this.billType = billType;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setLastOrder(String lastOrder) {
		this.lastOrder = lastOrder;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
	
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	// Sets every mapped field of this class in one call; the id is not a parameter here.
	public UserParaCloud(String regionId, String zoneId, String paraCloudId, String targetId, String billType,
			boolean active, String lastOrder, String status, Date expireTime, Date updateTime, Date createTime) {
		this.regionId = regionId;
		this.zoneId = zoneId;
		this.paraCloudId = paraCloudId;
		this.targetId = targetId;
		this.billType = billType;
		this.active = active;
		this.lastOrder = lastOrder;
		this.status = status;
		this.expireTime = expireTime;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}
	
	// JPA needs a no-argument constructor to create instances when it loads rows; the fields are
	// then filled by the provider.
	public UserParaCloud() {}
}
