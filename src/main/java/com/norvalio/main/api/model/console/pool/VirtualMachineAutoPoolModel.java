/*
 * Maps one row of table c_virtual_machine_auto_pool_model, pairing a poolId with a modelId. Both
 * ids are plain strings with no association, so their existence is not checked. Both columns are
 * indexed, so lookups work from either the pool side or the model side.
 */
package com.norvalio.main.api.model.console.pool;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(
		name = "c_virtual_machine_auto_pool_model",
				uniqueConstraints={@UniqueConstraint(columnNames="id")},
				indexes={@Index(columnList="poolId"),@Index(columnList="modelId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineAutoPoolModel extends IdColumn{

	@Column
	private String poolId;
	
	@Column
	private String modelId;

	public String getPoolId() {
		return poolId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setPoolId(String poolId) {
		this.poolId = poolId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	// Neither id is validated. Because only id is unique, the same poolId and modelId pair may be
	// stored more than once.
	public VirtualMachineAutoPoolModel(String poolId, String modelId) {
		super();
		this.poolId = poolId;
		this.modelId = modelId;
	}

	public VirtualMachineAutoPoolModel() {
		super();
	}
	
}
