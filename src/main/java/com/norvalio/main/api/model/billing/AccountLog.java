/*
 * Maps one account log entry: groupId, userId, relId, deviceId, category, billType and status
 * strings plus a createTime timestamp. Rows are built by the eight-argument constructor or by the
 * no-arg one and setters. No value is derived or validated.
 */
package com.norvalio.main.api.model.billing;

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
 * Indexed on deviceId and createTime, so per-device history and time-range reads can use an index.
 * userId and groupId have no index.
 */
@Entity
@Table(name = "c_account_log", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "deviceId"), @Index(columnList = "createTime") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AccountLog extends IdColumn {

	@Column
	private String groupId;
	@Column
	private String userId;
	@Column
	private String relId;
	@Column
	private String deviceId;
	@Column
	private String category;
	@Column
	private String billType;
	@Column
	private String status;

	// datetime with TIMESTAMP keeps both the date and the time of day. The Date is stored as
	// given, not stamped on insert.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getGroupId() {
		return groupId;
	}

	public String getUserId() {
		return userId;
	}

	public String getRelId() {
		return relId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getCategory() {
		return category;
	}

	public String getBillType() {
		return billType;
	}

	public String getStatus() {
		return status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setRelId(String relId) {
		this.relId = relId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// Sets every column except id. createTime must be supplied, because it is not defaulted to the
	// current time.
	public AccountLog(String groupId, String userId, String relId, String deviceId, String category, String billType,
			String status, Date createTime) {
		this.groupId = groupId;
		this.userId = userId;
		this.relId = relId;
		this.deviceId = deviceId;
		this.category = category;
		this.billType = billType;
		this.status = status;
		this.createTime = createTime;
	}
	
	// Needed by JPA to build entities from rows.
	public AccountLog() {
	}
	
}
