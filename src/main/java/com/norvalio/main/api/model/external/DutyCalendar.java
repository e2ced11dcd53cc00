/*
 * Maps one user-and-alias entry for a date to a row of c_duty_calendar, kept in Hibernate's
 * second-level cache with the read-write strategy. The id column named by the unique constraint is
 * not declared here and comes from IdColumn.
 */
package com.norvalio.main.api.model.external;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_duty_calendar", uniqueConstraints = { @UniqueConstraint(columnNames = { "id" }) })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DutyCalendar extends IdColumn {

	@Column
	private String userId;

	@Column
	private String alias;

	//日期
	@Column
	private String date;

	public String getUserId() {
		return userId;
	}

	public String getAlias() {
		return alias;
	}

	public String getDate() {
		return date;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// Accepts any text and the column stores it as-is, so checking the format is up to callers,
	// and ordering in queries is by text, not by date.
	public void setDate(String date) {
		this.date = date;
	}

	public DutyCalendar(String userId, String alias, String date) {
		super();
		this.userId = userId;
		this.alias = alias;
		this.date = date;
	}

	public DutyCalendar() {
	}

}
