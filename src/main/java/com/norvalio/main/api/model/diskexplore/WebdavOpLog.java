/*
 * Maps one row of table c_webdav_op_log. Each row records one WebDAV operation: the action, the
 * username, the path, the client ip, a result string and a creation timestamp. None of the columns
 * is indexed or linked to another entity, so queries by user or path scan the table. Hibernate
 * caches rows with a read-write strategy.
 */
package com.norvalio.main.api.model.diskexplore;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_webdav_op_log", uniqueConstraints = { @UniqueConstraint(columnNames = "id") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WebdavOpLog extends IdColumn {
	@Column
	private String action;
	@Column
	private String username;
	// Uses the default string length of 255 like the other plain columns, so a longer path may
	// fail on insert or be cut by the database.
	@Column
	private String path;
	// Free text with no format check, so any string the caller passes is stored as is.
	@Column
	private String ip;
	@Column
	private String result;
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getAction() {
		return action;
	}

	public String getUsername() {
		return username;
	}

	public String getPath() {
		return path;
	}

	public String getIp() {
		return ip;
	}

	public String getResult() {
		return result;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// createTime is whatever the caller passes. Nothing here sets it to the current time, and a
	// null is saved as null.
	public WebdavOpLog(String action, String username, String path, String ip, String result, Date createTime) {
		this.action = action;
		this.username = username;
		this.path = path;
		this.ip = ip;
		this.result = result;
		this.createTime = createTime;
	}

	public WebdavOpLog() {
	}

}
