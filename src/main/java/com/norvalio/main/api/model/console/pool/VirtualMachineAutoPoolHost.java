/*
 * Maps one row of table c_virtual_machine_auto_pool_host, pairing a poolId with a hostId. Both ids
 * are plain strings, not entity associations, so neither the database nor JPA checks that either
 * id exists. Both columns are indexed, so pairings can be looked up from the pool side or the host
 * side.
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
		name = "c_virtual_machine_auto_pool_host",
				uniqueConstraints={@UniqueConstraint(columnNames="id")},
				indexes={@Index(columnList="poolId"),@Index(columnList="hostId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineAutoPoolHost extends IdColumn{

	@Column
	private String poolId;
	
	@Column
	private String hostId;

	public String getPoolId() {
		return poolId;
	}

	public String getHostId() {
		return hostId;
	}

	public void setPoolId(String poolId) {
		this.poolId = poolId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	// Neither argument is checked. The only unique constraint is on id, so saving the same poolId
	// and hostId twice produces two rows.
	public VirtualMachineAutoPoolHost(String poolId, String hostId) {
		super();
		this.poolId = poolId;
		this.hostId = hostId;
	}

	public VirtualMachineAutoPoolHost() {
		super();
	}
	
}
