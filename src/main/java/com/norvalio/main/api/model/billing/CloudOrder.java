/*
 * Maps a cloud order with these fields: orderType and orderAction, a name and a long descri, the
 * owning userId and groupId, and an Integer period. It also holds a long setting text, a status,
 * trail and preOrder flags, money, a resourceId, and start, end, create and update times. Every
 * field is a nullable wrapper or reference with no default. No method here derives one field from
 * another or checks them against each other.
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
 * Only userId is indexed, so lookups by status, groupId or resourceId scan the table.
 */
@Entity
@Table(name = "c_cloud_order", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "userId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CloudOrder extends IdColumn {

	@Column
	private String orderType;

	@Column
	private String orderAction;

	@Column
	private String name;

	// descri and setting use longtext so they can exceed the 255-character default of a String
	// column.
	@Column(columnDefinition = "longtext")
	private String descri;

	@Column
	private String userId;

	@Column
	private String ctype;

	// Integer, so null means unset rather than zero.
	@Column
	private Integer period;

	@Column(columnDefinition = "longtext")
	private String setting;

	@Column
	private String status;

	// Boolean wrapper, so null, true and false are three distinct states, and unboxing a null
	// value throws.
	@Column
	private Boolean trail;

	// Double, so money sums carry binary rounding, as with 0.1 plus 0.2 giving
	// 0.30000000000000004.
	@Column
	private Double money;

	/**
	 * 资源id
	 */
	@Column
	private String resourceId;

	// groupId has no index, unlike userId.
	@Column
	private String groupId;

	/**
	 * 是否预充值
	 */
	@Column
	private Boolean preOrder;

	/**
	 * 结束时间
	 */
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date endTime;

	/**
	 * 开始时间
	 */
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date startTime;

	// This class never stamps updateTime or createTime, so each holds whatever was last set.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;

	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getOrderType() {
		return orderType;
	}

	public String getOrderAction() {
		return orderAction;
	}

	public String getName() {
		return name;
	}

	public String getDescri() {
		return descri;
	}

	public String getUserId() {
		return userId;
	}

	public String getCtype() {
		return ctype;
	}

	public Integer getPeriod() {
		return period;
	}

	public String getSetting() {
		return setting;
	}

	public String getStatus() {
		return status;
	}

	public Boolean getTrail() {
		return trail;
	}

	public Double getMoney() {
		return money;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getGroupId() {
		return groupId;
	}

	public Boolean getPreOrder() {
		return preOrder;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setOrderAction(String orderAction) {
		this.orderAction = orderAction;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescri(String descri) {
		this.descri = descri;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public void setPeriod(Integer period) {
		this.period = period;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTrail(Boolean trail) {
		this.trail = trail;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setPreOrder(Boolean preOrder) {
		this.preOrder = preOrder;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// The parameter order puts endTime before startTime, so a call written start-then-end stores
	// them swapped with no error.
	public CloudOrder(String orderType, String orderAction, String name, String descri, String userId, String ctype,
			Integer period, String setting, String status, Boolean trail, Double money, String resourceId,
			String groupId, Boolean preOrder, Date endTime, Date startTime, Date updateTime, Date createTime) {
		this.orderType = orderType;
		this.orderAction = orderAction;
		this.name = name;
		this.descri = descri;
		this.userId = userId;
		this.ctype = ctype;
		this.period = period;
		this.setting = setting;
		this.status = status;
		this.trail = trail;
		this.money = money;
		this.resourceId = resourceId;
		this.groupId = groupId;
		this.preOrder = preOrder;
		this.endTime = endTime;
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}

	// No-arg constructor for JPA; every field starts null.
	public CloudOrder() {
	}

}
