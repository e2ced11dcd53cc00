/*
 * Maps a virtual machine template to the c_vm_template table as a cached JPA entity. It holds
 * sizing values (cpu, memory, disksize, hasGpu), a file server id and file path, OS, software and
 * type text, and placement by regionId, zoneId and wiseServerId. isPrivate and period are
 * transient, so they are never stored and must be set in memory after loading. The no-argument
 * constructor serves JPA, and the other constructor takes every field in declaration order.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Indexed on the same three placement columns as c_virtual_machine and c_wise_cluster, so
 * templates can be listed by server, region or zone.
 */
@Entity
@Table(name = "c_vm_template", uniqueConstraints = @UniqueConstraint(columnNames = "id"), 
	indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "regionId"), @Index(columnList = "zoneId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmTemplate extends IdColumn {
	
	// Primitive long, so it is 0 rather than null until set.
	@Column
	private long remoteId;
	
	// cpu and memory are nullable Integers while disksize is text, so disk sizes need parsing
	// before any numeric comparison.
	@Column
	private Integer cpu;
	
	@Column
	private String disksize;
	
	@Column
	private Integer memory;
	
	// Nullable Boolean: an unset value is null, and unboxing it in a condition throws
	// NullPointerException.
	@Column
	private Boolean hasGpu;
	
	@Column
	private Long fileserverid;
	
	@Column
	private String envtype;
	
	@Column
	private String filepath;
	
	@Column
	private String name;
	
	@Column
	private String note;
	
	@Column
	private String ostype;
	
	@Column
	private String scriptdir;
	
	@Column
	private String software;
	
	@Column
	private String type;
	
	// scId, scName and scDescri are three independent columns. Nothing here ties scId to another
	// entity or keeps the name and description in step with it.
	@Column
	private Long scId;
	
	@Column
	private String scName;
	
	@Column
	private String scDescri;
	
	@Column
	private String regionId;
	
	@Column
	private String zoneId;
	
	@Column
	private String wiseServerId;
	
	// Transient and false by default. Together with period, it is not written and is reset on
	// every load.
	@Transient
	private boolean isPrivate;
	
	@Transient
	private Date period;

	public long getRemoteId() {
		return remoteId;
	}

	public Integer getCpu() {
		return cpu;
	}

	public String getDisksize() {
		return disksize;
	}

	public Integer getMemory() {
		return memory;
	}

	public Boolean getHasGpu() {
		return hasGpu;
	}

	public Long getFileserverid() {
		return fileserverid;
	}

	public String getEnvtype() {
		return envtype;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	public String getOstype() {
		return ostype;
	}

	public String getScriptdir() {
		return scriptdir;
	}

	public String getSoftware() {
		return software;
	}

	public String getType() {
		return type;
	}

	public Long getScId() {
		return scId;
	}

	public String getScName() {
		return scName;
	}

	public String getScDescri() {
		return scDescri;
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

	// The is/set pair makes the bean property name private.
	public boolean isPrivate() {
		return isPrivate;
	}

	public Date getPeriod() {
		return period;
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public void setCpu(Integer cpu) {
		this.cpu = cpu;
	}

	public void setDisksize(String disksize) {
		this.disksize = disksize;
	}

	public void setMemory(Integer memory) {
		this.memory = memory;
	}

	public void setHasGpu(Boolean hasGpu) {
		this.hasGpu = hasGpu;
	}

	public void setFileserverid(Long fileserverid) {
		this.fileserverid = fileserverid;
	}

	public void setEnvtype(String envtype) {
		this.envtype = envtype;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setOstype(String ostype) {
		this.ostype = ostype;
	}

	public void setScriptdir(String scriptdir) {
		this.scriptdir = scriptdir;
	}

	public void setSoftware(String software) {
		this.software = software;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setScId(Long scId) {
		this.scId = scId;
	}

	public void setScName(String scName) {
		this.scName = scName;
	}

	public void setScDescri(String scDescri) {
		this.scDescri = scDescri;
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

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public void setPeriod(Date period) {
		this.period = period;
	}

	// Also takes the transient isPrivate and period, so a template built this way carries them
	// only until it is saved and reloaded.
	public VmTemplate(long remoteId, Integer cpu, String disksize, Integer memory, Boolean hasGpu, Long fileserverid,
			String envtype, String filepath, String name, String note, String ostype, String scriptdir,
			String software, String type, Long scId, String scName, String scDescri, String regionId, String zoneId,
			String wiseServerId, boolean isPrivate, Date period) {
		super();
		this.remoteId = remoteId;
		this.cpu = cpu;
		this.disksize = disksize;
		this.memory = memory;
		this.hasGpu = hasGpu;
		this.fileserverid = fileserverid;
		this.envtype = envtype;
		this.filepath = filepath;
		this.name = name;
		this.note = note;
		this.ostype = ostype;
		this.scriptdir = scriptdir;
		this.software = software;
		this.type = type;
		this.scId = scId;
		this.scName = scName;
		this.scDescri = scDescri;
		this.regionId = regionId;
		this.zoneId = zoneId;
		this.wiseServerId = wiseServerId;
		this.isPrivate = isPrivate;
		this.period = period;
	}

	// The explicit super() has the same effect as the implicit one; JPA uses this constructor for
	// loaded rows.
	public VmTemplate() {
		super();
	}
	
	

}
