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
 * <p>User Disk Pojo</p>
 */
@Entity
@Table(name = "c_user_disk", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "userId"),
		@Index(columnList = "targetId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserDisk extends IdColumn {
	
	// Not linked to lastDiskPackageId; changing this id leaves the previous one untouched unless
	// the caller sets that field too.
	@Column
	private String diskPackageId;		// disk package id
	
	@Column
	private String lastDiskPackageId;		// last disk package id
	
	@Column
	private Integer size;				// disk size
	
	// Nullable and not bounded by size in this class; any relation between the two is kept by
	// callers.
	@Column
	private Integer used;				// disk used
	
	// Indexed, as is targetId, so lookups by owner account or target can use an index.
	@Column
	private String userId;				// owner account id
	
	@Column
	private String targetId;			// target id
	
	@Column
	private String billType;			// bill type
	
	// Defaults to false only on the no-arg path; the full constructor assigns whatever is passed,
	// null included.
	@Column
	private Boolean startBill = false;	// start bill
	
	// Primitive, so it is never null in Java and starts at 1.0 for new instances; a NULL stored in
	// this column cannot be loaded into it.
	@Column
	private double discount = 1.0;		// discount
	
	@Column
	private Double price;				// price
	
	// Boxed with no default, so it stays null until set; unboxing it in a condition then throws
	// NullPointerException.
	@Column
	private Boolean active;				// active
	
	@Column
	private Boolean trial;				// trial resource
	
	@Column
	private String lastOrder;			// last order number

	// Held as a Long, unlike the Date columns below; nothing in this class converts it.
	@Column
	private Long billTime;				// bill time

	@Column
	private String status;				// resource status
	
	// The datetime definition fixes the generated SQL type; TIMESTAMP keeps the time of day, not
	// just the date.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lockTime;
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expireTime;			// disk expire time
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
		
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;			// create time
	
	/**
	 * Get disk package id
	 * @return
	 */
	public String getDiskPackageId() {
		return this.diskPackageId;
	}
	
	/**
	 * Get last disk package id
	 * @return
	 */
	public String getLastDiskPackageId() {
		return this.lastDiskPackageId;
	}
	
	/**
	 * Get disk size
	 * @return
	 */
	public Integer getSize() {
		return this.size;
	}
	
	/**
	 * Get disk used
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
	 * Get disk expire time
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
	 * Set disk package id
	 * @param diskPackageId
	 */
	public void setDiskPackageId(String diskPackageId) {
		this.diskPackageId = diskPackageId;
	}
	
	/**
	 * Set last disk package id
	 * @param lastDiskPackageId
	 */
	public void setLastDiskPackageId(String lastDiskPackageId) {
		this.lastDiskPackageId = lastDiskPackageId;
	}
	
	/**
	 * Set disk size
	 * @param size
	 */
	public void setSize(Integer size) {
		this.size = size;
	}
	
	/**
	 * Set disk used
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
	 * Set disk expire time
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
	
	// Neighbouring parameters share types, such as the four trailing Dates, so a swapped argument
	// compiles silently; keep call sites in this order.
	public UserDisk(String diskPackageId, String lastDiskPackageId, Integer size, Integer used, String userId,
			String targetId, String billType, Boolean startBill, double discount, Double price, Boolean active, Boolean trial,
			String lastOrder, Long billTime, String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
		this.diskPackageId = diskPackageId;
		this.lastDiskPackageId = lastDiskPackageId;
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
	
	// Required by JPA; Hibernate uses it to build loaded rows, and it is the only constructor that
	// keeps the field defaults.
	public UserDisk() {}

}
