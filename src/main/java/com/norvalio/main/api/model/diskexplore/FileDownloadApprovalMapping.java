/*
 * Maps one row of table c_file_download_approval_mapping, linking a user, given as userId, to one
 * approver, given as approvedUserId, for one approval type. The ids are plain strings with no
 * association, and the index on userId supports looking up a user's approvers. A user with several
 * approvers has one row per approver.
 */
package com.norvalio.main.api.model.diskexplore;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_file_download_approval_mapping", uniqueConstraints = { @UniqueConstraint(columnNames = "id") },
		indexes= {@Index(columnList="userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FileDownloadApprovalMapping extends IdColumnAndExtendProps {
	/**
	 * 审批类型
	 */
	@Column
	private String type;

	/**
	 * 自己的用户ID
	 */
	@Column
	private String userId;

	/**
	 * 审批人的用户ID
	 */
	@Column
	private String approvedUserId;

	public String getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}

	public String getApprovedUserId() {
		return approvedUserId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setApprovedUserId(String approvedUserId) {
		this.approvedUserId = approvedUserId;
	}

	// No argument is checked. Because only id is unique, saving the same type, user and approver
	// twice creates two rows that both match a lookup by userId.
	public FileDownloadApprovalMapping(String type, String userId, String approvedUserId) {
		this.type = type;
		this.userId = userId;
		this.approvedUserId = approvedUserId;
	}

	// JPA uses this constructor when it loads a row, and all three fields start out null.
	public FileDownloadApprovalMapping() {
	}

}
