/*
 * Maps one row of table c_virtual_machine_auto_pool. Each row is a named pool with a description,
 * a numeric exceedAssign value, the wiseServerId it belongs to and a creation timestamp. The
 * entity has no associations, and any link to hosts or models lives in separate tables that store
 * this pool's id as a string. Hibernate caches rows in its second-level cache with a read-write
 * strategy.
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

@Entity
@Table(
		name = "c_virtual_machine_auto_pool",
				uniqueConstraints={@UniqueConstraint(columnNames="id")},
				indexes={@Index(columnList="wiseServerId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineAutoPool extends IdColumn{

	@Column
	private String name;
	
	@Column
	private String descri;
	
	// Boxed Double, so a row with no value gives null here, and unboxing it into a double throws a
	// NullPointerException.
	@Column
	private Double exceedAssign;
	
	@Column
	private String wiseServerId;

	@Column(columnDefinition="datetime")
    @Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getName() {
		return name;
	}

	public String getDescri() {
		return descri;
	}

	public Double getExceedAssign() {
		return exceedAssign;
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

	public void setExceedAssign(Double exceedAssign) {
		this.exceedAssign = exceedAssign;
	}

	public void setWiseServerId(String wiseServerId) {
		this.wiseServerId = wiseServerId;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// Sets the five mapped fields declared in this class and leaves every inherited field at its
	// default value.
	public VirtualMachineAutoPool(String name, String descri, Double exceedAssign, String wiseServerId,
			Date createTime) {
		super();
		this.name = name;
		this.descri = descri;
		this.exceedAssign = exceedAssign;
		this.wiseServerId = wiseServerId;
		this.createTime = createTime;
	}

	// Required by JPA to instantiate the entity when a row is loaded.
	public VirtualMachineAutoPool() {
		super();
	}
	
}
