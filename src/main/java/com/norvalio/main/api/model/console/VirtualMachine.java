/*
 * Maps one virtual machine record to the c_virtual_machine table as a JPA entity held in
 * Hibernate's second-level cache. Every field except natAddress is a persisted column; natAddress
 * lives only in memory and is lost whenever the row is reloaded. The record ties the machine to
 * where it runs through regionId, zoneId, wiseServerId and hostId, and to a template through
 * templateId. isPowerOn derives the power flag from the stored pstate text, so pstate must be set
 * before it is called.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The four indexes cover the placement columns. The READ_WRITE cache strategy keeps cached
 * entities in step with committed updates, at the cost of locking entries on writes.
 */
@Entity
@Table(name = "c_virtual_machine", uniqueConstraints = @UniqueConstraint(columnNames = "id") ,
indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "regionId") , @Index(columnList = "zoneId"), @Index(columnList = "hostId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine extends IdColumn {
	
	
	// Primitive long, so an entity built with the no-argument constructor holds 0 here until
	// setRemoteId runs, never null.
	@Column
	private long remoteId;
	
	@Column
	private String name;
	
	@Column
	private String username;
	
	@Column
	private String password;
	
	@Column
	private String envtype;
	
	// The Java field is system but the column is psystem, so JPQL queries use system while native
	// SQL must use psystem.
	@Column(name = "psystem")
	private String system;
	
	@Column
	private String pstate;
	
	@Column
	private String dstate;
	
	// gpuPercent and requestId are wrapper types that may be null, and unboxing a null into int or
	// long throws NullPointerException.
	@Column
	private Integer gpuPercent;
	
	@Column
	private Long requestId;
	
	@Column
	private String ipaddress;
	
	@Column
	private String mgmtIpAddress;
	
	@Column
	private String uuid;
	
	// endtime is kept as text, not a Date, so no temporal conversion happens and any SQL ordering
	// on it is string ordering.
	@Column
	private String endtime;
	
	@Column
	private String note;
	
	@Column
	private String regionId;
	
	@Column
	private String zoneId;
	
	@Column
	private String wiseServerId;
	
	@Column
	private String hostId;
	
	@Column
	private String templateId;
	
	// TemporalType.TIMESTAMP with a datetime column keeps the time of day as well as the date.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;
	
	// Transient: never written, and null again on every entity loaded from the table.
	@Transient
	private String natAddress;
	
	// Case-insensitive comparison with "on": "on", "ON" and "On" give true, while "off" or "" give
	// false. A null pstate throws NullPointerException, so callers must only use this where pstate
	// is set.
	public boolean isPowerOn(){
		return pstate.compareToIgnoreCase("on") == 0;
	}

	public long getRemoteId() {
		return remoteId;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEnvtype() {
		return envtype;
	}

	public String getSystem() {
		return system;
	}

	public String getPstate() {
		return pstate;
	}

	public String getDstate() {
		return dstate;
	}

	public Integer getGpuPercent() {
		return gpuPercent;
	}

	public Long getRequestId() {
		return requestId;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public String getMgmtIpAddress() {
		return mgmtIpAddress;
	}

	public String getUuid() {
		return uuid;
	}

	public String getEndtime() {
		return endtime;
	}

	public String getNote() {
		return note;
	}

	public String getRegionId() {
		return regionId;
	}

	public String getZoneId() {
		return zoneId;
	}

	public String getWiseServerId() {
		return wiseServerId;
	}

	public String getHostId() {
		return hostId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getNatAddress() {
		return natAddress;
	}
	
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEnvtype(String envtype) {
		this.envtype = envtype;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setPstate(String pstate) {
		this.pstate = pstate;
	}

	public void setDstate(String dstate) {
		this.dstate = dstate;
	}

	public void setGpuPercent(Integer gpuPercent) {
		this.gpuPercent = gpuPercent;
	}

	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public void setMgmtIpAddress(String mgmtIpAddress) {
		this.mgmtIpAddress = mgmtIpAddress;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public void setWiseServerId(String wiseServerId) {
		this.wiseServerId = wiseServerId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setNatAddress(String natAddress) {
		this.natAddress = natAddress;
	}

	// Arguments follow field order and most are Strings, so swapping two neighbours compiles
	// silently and stores values in the wrong columns. natAddress is accepted but not persisted.
	public VirtualMachine(long remoteId, String name, String username, String password, String envtype, String system,
			String pstate, String dstate, Integer gpuPercent, Long requestId, String ipaddress, String mgmtIpAddress,
			String uuid, String endtime, String note, String regionId, String zoneId, String wiseServerId, String hostId,
			String templateId, Date updateTime, Date createTime, String natAddress) {
		super();
		this.remoteId = remoteId;
		this.name = name;
		this.username = username;
		this.password = password;
		this.envtype = envtype;
		this.system = system;
		this.pstate = pstate;
		this.dstate = dstate;
		this.gpuPercent = gpuPercent;
		this.requestId = requestId;
		this.ipaddress = ipaddress;
		this.mgmtIpAddress = mgmtIpAddress;
		this.uuid = uuid;
		this.endtime = endtime;
		this.note = note;
		this.regionId = regionId;
		this.zoneId = zoneId;
		this.wiseServerId = wiseServerId;
		this.hostId = hostId;
		this.templateId = templateId;
		this.updateTime = updateTime;
		this.createTime = createTime;
		this.natAddress = natAddress;
	}
	
	// JPA uses this constructor to instantiate loaded rows; fields start null, and remoteId starts
	// at 0.
	public VirtualMachine() {
	}
	
	
	
	
}
