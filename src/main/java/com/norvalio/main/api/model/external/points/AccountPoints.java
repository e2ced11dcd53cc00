/*
 * Maps a JPA entity onto table c_account_points. Each row holds a Double points value for a
 * targetId, and rows are kept in Hibernate's second-level cache with read-write concurrency.
 */
package com.norvalio.main.api.model.external.points;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 用户账户表(存储用户积分余额)
 */
@Entity
@Table(name = "c_account_points", uniqueConstraints = {
    @UniqueConstraint(columnNames = "id")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AccountPoints extends IdColumn {

 	@Column
	private Double points;

 	// A plain string column with no index or unique constraint, so the mapping does not stop two
 	// balance rows from sharing one targetId.
 	@Column
	private String targetId;

	public Double getPoints() {
		return points;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setPoints(Double points) {
		this.points = points;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public AccountPoints(Double points, String targetId) {
		super();
		this.points = points;
		this.targetId = targetId;
	}

	// JPA needs this no-argument constructor to build instances when loading rows.
	public AccountPoints() {
		super();
	}


}
