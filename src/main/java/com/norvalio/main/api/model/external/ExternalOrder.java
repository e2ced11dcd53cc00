/*
 * Maps one external order to a row of c_external_order, holding customer and contact details,
 * staff assignments, cloud deployment data, a flow State, completion and publish flags, and
 * timestamps. The entity sits in Hibernate's second-level cache with the read-write strategy, so
 * writes made through Hibernate keep the cache current, while direct SQL updates can leave cached
 * copies stale. Every enum field is stored by constant name, and nothing here sets the timestamps
 * or validates values, so callers own both.
 */
package com.norvalio.main.api.model.external;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.flow.State;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_external_order", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ExternalOrder extends IdColumn {

	@Column
	private String code;

	@Column
	private String account;

	@Column
	private String company;

	@Column
	private String contact;

	@Column
	private String email;

	// Stored by constant name, so rows hold the lowercase names trial or formal; renaming a
	// constant leaves old rows unreadable, while reordering the constants is harmless.
	@Column
	@Enumerated(EnumType.STRING)
	private ExternalOrderType etype;

	@Column
	private String phone;

	@Column
	private String sales;

	// The flow State is stored by name as well, so its constants must keep their names for
	// existing rows to load.
	@Column
	@Enumerated(EnumType.STRING)
	private State status;

	@Column
	private String saleemail;
	//法人
	@Column
	private String legal;
	// 备案
	@Column(columnDefinition = "longtext")
	private String registration;
	//类别
	@Column
	@Enumerated(EnumType.STRING)
	private ExternalOrderCatagory category;
	//产品服务
	@Column
	private String service;

	// 实施人员
	@Column
	private String operationer;

	// 商务人员
	@Column
	private String businesser;
	//部署管家
	@Column
	private String deployer;

	//云类型
	@Column
	@Enumerated(EnumType.STRING)
	private ExternalOrderResourceType cloudType;

	//云平台服务端的id
	@Column
	private String wiseServerId;
	/**
	 * 工单是否完结
	 */
	@Column
	private Boolean complete;

	/**
	 * 是否发布可供客户端获取
	 */
	@Column
	private Boolean published;

	@Column
	private String descri;

	// Declared as a datetime column that holds both date and time; nothing in this class fills it,
	// so it stays null unless a caller sets it on each save.
	@Column(columnDefinition = "datetime")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date updateTime;

	@Column(columnDefinition = "datetime")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createTime;

	public String getCode() {
		return code;
	}

	public String getAccount() {
		return account;
	}

	public String getCompany() {
		return company;
	}

	public String getContact() {
		return contact;
	}

	public String getEmail() {
		return email;
	}

	public ExternalOrderType getEtype() {
		return etype;
	}

	public String getPhone() {
		return phone;
	}

	public String getSales() {
		return sales;
	}

	public State getStatus() {
		return status;
	}

	public String getSaleemail() {
		return saleemail;
	}

	public String getLegal() {
		return legal;
	}

	// Mapped to a longtext column, so it can hold far longer text than the other String columns,
	// which use the provider's default length.
	public String getRegistration() {
		return registration;
	}

	public ExternalOrderCatagory getCategory() {
		return category;
	}

	public String getService() {
		return service;
	}

	public String getOperationer() {
		return operationer;
	}

	public String getBusinesser() {
		return businesser;
	}

	public String getDeployer() {
		return deployer;
	}

	public ExternalOrderResourceType getCloudType() {
		return cloudType;
	}

	public String getWiseServerId() {
		return wiseServerId;
	}

	// Returns the wrapper, which is null for rows never given a value, and unboxing null throws
	// NullPointerException, so check for null before treating it as false.
	public Boolean getComplete() {
		return complete;
	}

	// Also nullable, so null and false are separate states when filtering published orders.
	public Boolean getPublished() {
		return published;
	}

	public String getDescri() {
		return descri;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEtype(ExternalOrderType etype) {
		this.etype = etype;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSales(String sales) {
		this.sales = sales;
	}

	public void setStatus(State status) {
		this.status = status;
	}

	public void setSaleemail(String saleemail) {
		this.saleemail = saleemail;
	}

	public void setLegal(String legal) {
		this.legal = legal;
	}

	public void setRegistration(String registration) {
		this.registration = registration;
	}

	// The category is stored by constant name, so renaming any ExternalOrderCatagory constant
	// breaks rows already saved.
	public void setCategory(ExternalOrderCatagory category) {
		this.category = category;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setOperationer(String operationer) {
		this.operationer = operationer;
	}

	public void setBusinesser(String businesser) {
		this.businesser = businesser;
	}

	public void setDeployer(String deployer) {
		this.deployer = deployer;
	}

	// Stored by name as CLOUD_PUBLIC or CLOUD_PRIVATE.
	public void setCloudType(ExternalOrderResourceType cloudType) {
		this.cloudType = cloudType;
	}

	public void setWiseServerId(String wiseServerId) {
		this.wiseServerId = wiseServerId;
	}

	public void setComplete(Boolean complete) {
		this.complete = complete;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public void setDescri(String descri) {
		this.descri = descri;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// Takes all twenty-four fields in declaration order, and many neighbouring parameters are
	// Strings, so a swapped argument compiles and lands in the wrong column. The id is left to the
	// superclass constructor.
	public ExternalOrder(String code, String account, String company, String contact, String email, ExternalOrderType etype, String phone, 
			String sales, State status, String saleemail, String legal, String registration, ExternalOrderCatagory category, String service,
			String operationer, String businesser, String deployer, ExternalOrderResourceType cloudType, String wiseServerId, Boolean complete,
			Boolean published, String descri, Date updateTime, Date createTime) {
		super();
		this.code = code;
		this.account = account;
		this.company = company;
		this.contact = contact;
		this.email = email;
		this.etype = etype;
		this.phone = phone;
		this.sales = sales;
		this.status = status;
		this.saleemail = saleemail;
		this.legal = legal;
		this.registration = registration;
		this.category = category;
		this.service = service;
		this.operationer = operationer;
		this.businesser = businesser;
		this.deployer = deployer;
		this.cloudType = cloudType;
		this.wiseServerId = wiseServerId;
		this.complete = complete;
		this.published = published;
		this.descri = descri;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}

	// Leaves every field null, including both flags and both timestamps; JPA needs a no-argument
	// constructor to create instances when it loads rows.
	public ExternalOrder() {
	}

}
