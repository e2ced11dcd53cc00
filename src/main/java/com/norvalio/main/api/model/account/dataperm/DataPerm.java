/*
 * Maps a data permission row that holds a key, a resource, a role id and create/update timestamps.
 * The list of criteria is not a column. QueryCriteria rows point back to a DataPerm through their
 * own dataPermId instead. JPA neither saves nor loads queryCriterias, so after a load it is the
 * empty list from the field initializer.
 */
package com.norvalio.main.api.model.account.dataperm;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * The id column is unique, and the table is indexed on resource and roleId so lookups by either
 * avoid a full scan. Entities are kept in the second-level cache with read-write concurrency.
 */
@Entity
@Table(name = "c_data_perm",uniqueConstraints = @UniqueConstraint(columnNames = "id"),
						indexes = { @Index(columnList = "resource"), 
									@Index(columnList = "roleId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DataPerm extends IdColumn{

	// The field key is mapped to column dkey, so native SQL must use dkey while JPQL uses key.
	@Column(name = "dkey")
	private String key;
	@Column
	private String resource;
	@Column
	private String roleId;
	@Transient
	private List<QueryCriteria> queryCriterias = new ArrayList<>();
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTime;
	
	// Sets no id and leaves queryCriterias empty. Both timestamps are stored as passed, not
	// stamped here.
	public DataPerm(String key, String resource, String roleId, Date createTime, Date updateTime) {
		super();
		this.key = key;
		this.resource = resource;
		this.roleId = roleId;
		this.createTime = createTime;
		this.updateTime = updateTime;
	}

	public String getKey() {
		return key;
	}

	public String getResource() {
		return resource;
	}

	public String getRoleId() {
		return roleId;
	}

	// Returns the live list, so adding to it changes this object but nothing is persisted. After
	// setQueryCriterias(null), this returns null.
	public List<QueryCriteria> getQueryCriterias() {
		return queryCriterias;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setQueryCriterias(List<QueryCriteria> queryCriterias) {
		this.queryCriterias = queryCriterias;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	// No-argument constructor that JPA needs to instantiate loaded rows.
	public DataPerm() {
	}
	
}
