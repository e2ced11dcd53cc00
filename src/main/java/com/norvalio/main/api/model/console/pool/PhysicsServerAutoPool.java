/*
 * Maps one row of table c_physics_server_auto_pool. Each row is a named pool with a description, a
 * numeric modelId, the wiseServerId it belongs to and a creation timestamp. Hibernate reads and
 * writes the annotated fields and keeps copies in its second-level cache with a read-write
 * strategy. As a result, a row changed by SQL that bypasses Hibernate can be served stale until
 * its cache entry is evicted.
 */
package com.norvalio.main.api.model.console.pool;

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
 * The index refers to the wiseServerId column by name, so renaming that field also means updating
 * the index list. The unique constraint covers only id, so several pools may share one
 * wiseServerId.
 */
@Entity
@Table(
		name = "c_physics_server_auto_pool",
				uniqueConstraints={@UniqueConstraint(columnNames="id")},
				indexes={@Index(columnList="wiseServerId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicsServerAutoPool extends IdColumn{

	@Column
	private String name;
	
	@Column
	private String descri;
	
	@Column
	private Double modelId;
	
	@Column
	private String wiseServerId;

	// Saved as a datetime column, so the time of day is kept along with the date.
	@Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getName() {
		return name;
	}

	public String getDescri() {
		return descri;
	}

	public Double getModelId() {
		return modelId;
	}

	public String getWiseServerId() {
		return wiseServerId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescri(String descri) {
		this.descri = descri;
	}

	public void setModelId(Double modelId) {
		this.modelId = modelId;
	}

	public void setWiseServerId(String wiseServerId) {
		this.wiseServerId = wiseServerId;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public PhysicsServerAutoPool(String name, String descri, Double modelId, String wiseServerId, Date createTime) {
		super();
		this.name = name;
		this.descri = descri;
		this.modelId = modelId;
		this.wiseServerId = wiseServerId;
		this.createTime = createTime;
	}

	// JPA uses this no-argument constructor to create the object when it loads a row. Every field
	// stays null until Hibernate fills it.
	public PhysicsServerAutoPool() {
		super();
	}
	
}
