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
 * <p>User Local Disk Pojo</p>
 */
@Entity
@Table(name = "c_user_localdisk", uniqueConstraints = @UniqueConstraint(columnNames = "id"), indexes = {
		@Index(columnList = "userId"),
		@Index(columnList = "targetId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class UserLocalDisk extends IdColumn {
	
	// Plain string rather than a mapped relation, so loading this row never loads or checks the
	// parent.
	@Column
	private String parentResourceId;		// parent resource id
	
	@Column
	private String localDiskPackageId;		// local disk package id
	
	// Defaults to false on the no-arg path only; the full constructor can set it to null, and
	// getLink then returns null.
	@Column
	private Boolean link = false;			// link
	
	// Indexed, as is targetId, so lookups by owner account or target can use an index.
	@Column
	private String userId;					// owner account id
	
	@Column
	private String targetId;				// target id
	
	@Column
	private String billType;				// bill type
	
	// Same rule as link: false only when built through the no-arg constructor.
	@Column
	private Boolean startBill = false;		// start bill
	
	// Primitive, so never null in Java and 1.0 for new instances; a NULL in this column cannot be
	// loaded into it.
	@Column
	private double discount = 1.0;			// discount
	
	@Column
	private Double price;					// price
	
	// No default; null until set, and unboxing a null here throws NullPointerException.
	@Column
	private Boolean active;					// active
	
	@Column
	private String lastOrder;				// last order number

	// Kept as a Long rather than a Date like the columns below; nothing in this class converts it.
	@Column
	private Long billTime;					// bill time

	@Column
	private String status;					// resource status
	
	// The datetime definition fixes the generated SQL type; TIMESTAMP keeps the time of day, not
	// just the date.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lockTime;
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date expireTime;				// disk expire time
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
		
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;				// create time
	
	/**
	 * Get parent resource id
	 * @return
	 */
	public String getParentResourceId() {
		return this.parentResourceId;
	}
	
	/**
	 * Get local disk package id
	 * @return
	 */
	public String getLocalDiskPackageId() {
		return this.localDiskPackageId;
	}
	
	/**
	 * Get link
	 * @return
	 */
	public Boolean getLink() {
		return this.link;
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
	 * Set parent resource id
	 * @param parentResourceId
	 */
	public void setParentResourceId(String parentResourceId) {
		this.parentResourceId = parentResourceId;
	}
	
	/**
	 * Set local disk package id
	 * @param localDiskPackageId
	 */
	public void setLocalDiskPackageId(String localDiskPackageId) {
		this.localDiskPackageId = localDiskPackageId;
	}
	
	/**
	 * Set link
	 * @param link
	 */
	public void setLink(Boolean link) {
		this.link = link;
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
	
	// Adjacent parameters share types, the String ids and the four trailing Dates, so swapped
	// arguments compile silently; keep call sites in this order.
	public UserLocalDisk(String parentResourceId, String localDiskPackageId, Boolean link, String userId, String targetId,
			String billType, Boolean startBill, double discount, Double price, Boolean active, String lastOrder, Long billTime,
			String status, Date lockTime, Date expireTime, Date updateTime, Date createTime) {
		this.parentResourceId = parentResourceId;
		this.localDiskPackageId = localDiskPackageId;
		this.link = link;
		this.userId = userId;
		this.targetId = targetId;
		this.billType = billType;
		this.startBill = startBill;
		this.discount = discount;
		this.price = price;
		this.active = active;
		this.lastOrder = lastOrder;
		this.billTime = billTime;
		this.status = status;
		this.lockTime = lockTime;
		this.expireTime = expireTime;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}
	
	// Required by JPA for loading rows, and the only constructor that keeps the field defaults.
	public UserLocalDisk() {}

}
