/*
 * Maps a cluster record to the c_wise_cluster table as a cached JPA entity. It holds a name, type,
 * description, remoteId, the placement columns regionId, zoneId and wiseServerId, and create and
 * update timestamps. Every field is persisted, and none is transient or derived.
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
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Indexed on wiseServerId, regionId and zoneId, the same placement columns used by the machine and
 * template tables.
 */
@Entity
@Table(name = "c_wise_cluster", uniqueConstraints = @UniqueConstraint(columnNames = "id"), 
	indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "regionId"), @Index(columnList = "zoneId") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WiseCluster extends IdColumn{
	
	@Column
	private String name;
	
	// Primitive long, so 0 rather than null until setRemoteId runs.
	@Column
	private long remoteId;
	
	@Column
	private String type;
	
	@Column
	private String description;
	
	@Column
	private String regionId;
	
	@Column
	private String zoneId;
	
	@Column
	private String wiseServerId;
	
	// Both timestamps use datetime columns with TemporalType.TIMESTAMP, keeping the time of day.
	// Nothing in this class fills them, so callers must set them.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
	
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getName() {
		return name;
	}

	public long getRemoteId() {
		return remoteId;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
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

	public Date getUpdateTime() {
		return updateTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// Unlike the other entities, name comes before remoteId. The two Date arguments come last,
	// updateTime then createTime, and are easy to swap since both are Date.
	public WiseCluster(String name, long remoteId, String type, String description, String regionId, String zoneId,
			String wiseServerId, Date updateTime, Date createTime) {
		super();
		this.name = name;
		this.remoteId = remoteId;
		this.type = type;
		this.description = description;
		this.regionId = regionId;
		this.zoneId = zoneId;
		this.wiseServerId = wiseServerId;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}

	// JPA uses this no-argument constructor when loading rows; all fields start null except
	// remoteId at 0.
	public WiseCluster() {
		super();
	}
	
	

}
