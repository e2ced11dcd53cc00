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
 * <p>User Optimize Pojo</p>
 */
@Entity
@Table(name = "c_user_optimize", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "userId"),
		@Index(columnList = "targetId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserOptimize extends IdColumn {
	
	// Independent of lastOptimizePackageId; setting this does not move the old value there.
	@Column
	private String optimizePackageId;		// optimize package id
	
	@Column
	private String lastOptimizePackageId;   // last optimize package id
	
	@Column
	private Integer size;					// optimize size
	
	// Nullable and not bounded by size here; callers keep any relation between used and size.
	@Column
	private Integer used;					// optimize used
	
	@Column
	private String userId;					// owner account id
	
	// Indexed, as is userId, so queries by either column can use an index.
	@Column
	private String targetId;				// target id
	
	@Column
	private String billType;				// bill type
	
	// False only for instances built with the no-arg constructor; the full constructor stores any
	// value, null included.
	@Column
	private Boolean startBill = false;		// start bill
	
	// Primitive, so it reads 1.0 on new instances and is never null; a NULL in this column cannot
	// be loaded into it.
	@Column
	private double discount = 1.0;			// discount
	
	@Column
	private Double price;					// price
	
	// Boxed with no default; active and trial stay null until set, and unboxing either then throws
	// NullPointerException.
	@Column
	private Boolean active;					// active
	
	@Column
	private Boolean trial;					// trial resource
	
	@Column
	private String lastOrder;				// last order number

	// A Long, not a Date like the time columns below, so no conversion happens in this class.
	@Column
	private Long billTime;					// bill time

	@Column
	private String status;					// resource status
	
	// Nullable like the other Date columns; datetime fixes the generated SQL type and TIMESTAMP
	// keeps the time of day.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lockTime;
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expireTime;				// optimize expire time
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
		
	@Column(columnDefinition = "datetime")  // create time
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;
	
	/**
	 * Get optimize package id
	 * @return
	 */
	public String getOptimizePackageId() {
		return this.optimizePackageId;
	}
	
	/**
	 * Get last optimize package id
	 * @return
	 */
	public String getLastOptimizePackageId() {
		return this.lastOptimizePackageId;
	}
	
	/**
	 * Get optimize size
	 * @return
	 */
	public Integer getSize() {
		return this.size;
	}
	
	/**
	 * Get optimize used
	 * @return
	 */
	public Integer getUsed() {
		return this.used;
	}
	
	/**
	 * Get user id
	 * @return
	 */
	public String getUserId() {
		return this.userId;
	}
	
	/**
	 * Get target id
	 * @return
	 */
	public String getTargetId() {
		return this.targetId;
	}
	
	/**
	 * Get Bill Type
	 * @return
	 */
	public String getBillType() {
		return this.billType;
	}
	
	/**
	 * Get bill switch
	 * @return
	 */
	public Boolean getStartBill() {
		return this.startBill;
	}
	
	/**
	 * Get discount
	 * @return
	 */
	public double getDiscount() {
		return this.discount;
	}
	
	/**
	 * Get price
	 * @return
	 */
	public Double getPrice() {
		return this.price;
	}
	
	/**
	 * Get active
	 * @return
	 */
	public Boolean getActive() {
		return this.active;
	}
	
	/**
	 * Get trial
	 * @return
	 */
	public Boolean getTrial() {
		return this.trial;
	}
	
	/**
	 * Get last order number
	 * @return
	 */
	public String getLastOrder() {
		return this.lastOrder;
	}
	
	/**
	 * Get bill time
	 * @return
	 */
	public Long getBillTime() {
		return this.billTime;
	}
	
	/**
	 * Get status
	 * @return
	 */
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * Get lock time
	 * @return
	 */
	public Date getLockTime() {
		return this.lockTime;
	}
	
	/**
	 * Get optimize expire time
	 * @return
	 */
	public Date getExpireTime() {
		return this.expireTime;
	}
	
	/**
	 * Get update time
	 * @return
	 */
	public Date getUpdateTime() {
		return this.updateTime;
	}
	
	/**
	 * Get create time
	 * @return
	 */
	public Date getCreateTime() {
		return this.createTime;
	}
	
	/**
	 * Set optimize package id
	 * @param optimizePackageId
	 */
	public void setOptimizePackageId(String optimizePackageId) {
		this.optimizePackageId = optimizePackageId;
	}
	
	/**
	 * Set last optimize package id
	 * @param lastOptimizePackageId
	 */
	public void setLastOptimizePackageId(String lastOptimizePackageId) {
		this.lastOptimizePackageId = lastOptimizePackageId;
	}
	
	/**
	 * Set optimize size
	 * @param size
	 */
	public void setSize(Integer size) {
		this.size = size;
	}
	
	/**
	 * Set optimize used
	 * @param used
	 */
	public void setUsed(Integer used) {
		this.used = used;
	}
	
	/**
	 * Set user id
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Set target id
	 * @param targetId
	 */
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	/**
	 * Set bill type
	 * @param billType
	 */
	public void setBillType(String billType) {
		this.billType = billType;
	}
	
	/**
	 * Set bill switch
	 * @param startBill
	 */
	public void setStartBill(Boolean startBill) {
		this.startBill = startBill;
	}
	
	/**
	 * Set discount
	 * @param discount
	 */
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	
	/**
	 * Set price
	 * @param price
	 */
	public void setPrice(Double price) {
		this.price = price;
	}
	
	/**
	 * Set active
	 * @param active
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}
	
	/**
	 * Set trial
	 * @param trial
	 */
	public void setTrial(Boolean trial) {
		this.trial = trial;
	}
	
	/**
	 * Set last order number
	 * @param lastOrder
	 */
	public void setLastOrder(String lastOrder) {
		this.lastOrder = lastOrder;
	}
	
	/**
	 * Set bill time
	 * @param billTime
	 */
	public void setBillTime(Long billTime) {
		this.billTime = billTime;
	}
	
	/**
	 * Set status
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Set lock time
	 * @param lockTime
	 */
	public void setLockTime(Date lockTime) {
		this.lockTime = lockTime;
	}
	
	/**
	 * Set optimize expire time
	 * @param expireTime
	 */
	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
	
	/**
	 * Set update time
	 * @param updateTime
	 */
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Set create time
	 * @param createTime
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	// Nineteen positional parameters with runs of equal types, so a swapped argument compiles
	// silently; keep call sites in this order.
	public UserOptimize(String optimizePackageId, String lastOptimizePackageId, Integer size, Integer used,
			String userId, String targetId, String billType, Boolean startBill, double discount, Double price,
			Boolean active, Boolean trial, String lastOrder, Long billTime, String status, Date lockTime, Date expireTime,
			Date updateTime, Date createTime) {
		this.optimizePackageId = optimizePackageId;
		this.lastOptimizePackageId = lastOptimizePackageId;
		this.size = size;
		this.used = used;
		this.userId = userId;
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
		this.lockTime = lockTime;
		this.expireTime = expireTime;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}
	
	// JPA needs this to load rows; it is also the only constructor that keeps the field defaults.
	public UserOptimize() {}

}
