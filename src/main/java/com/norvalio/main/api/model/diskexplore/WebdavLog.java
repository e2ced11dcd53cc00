/*
 * Maps one row of table c_webdav_log. Each row records one WebDAV event: a hostname, an action,
 * the username, a file path, a result string and a creation timestamp. All values are plain
 * strings with no association or index, and they are set through the constructor or the setters.
 * Hibernate caches rows with a read-write strategy.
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
@Table(name = "c_webdav_log", uniqueConstraints = { @UniqueConstraint(columnNames = "id") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WebdavLog extends IdColumn {
	// Every plain @Column string here uses the default length of 255. A longer value, such as a
	// deeply nested filePath, may be rejected or cut by the database when the row is inserted.
	@Column
	private String hostname;
	@Column
	private String action;
	@Column
	private String username;
	@Column
	private String filePath;
	@Column
	private String result;
	// Stores date and time together. The constructor takes this value from the caller and does not
	// stamp the current time.
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	public String getHostname() {
		return hostname;
	}

	public String getAction() {
		return action;
	}

	public String getUsername() {
		return username;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getResult() {
		return result;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// Stores each argument as given. A null createTime leaves the row without a timestamp.
	public WebdavLog(String hostname, String action, String username, String filePath, String result, Date createTime) {
		this.hostname = hostname;
		this.action = action;
		this.username = username;
		this.filePath = filePath;
		this.result = result;
		this.createTime = createTime;
	}

	// Needed by JPA to create the entity when a row is loaded.
	public WebdavLog() {
	}

}
