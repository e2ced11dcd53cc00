/*
 * Maps one row of table c_file_download_approval: a request by the user in userId to download
 * filePath. The row also records the request type, a description, the approver ids, a status, the
 * creation and approval times, a result text, and the file's size and icon. The applicant's User
 * row is joined read-only through the same userId column. userName is transient and exists only in
 * memory and in JSON. The stored applicant is always whatever userId holds, so writers change
 * setUserId, and applyUser shows the User that matched when the row was loaded.
 */
package com.norvalio.main.api.model.diskexplore;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_file_download_approval", uniqueConstraints = { @UniqueConstraint(columnNames = "id") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FileDownloadApproval extends IdColumnAndExtendProps {
	/**
	 * 文件路径
	 */
	@Column
	private String filePath;

	/**
	 * 申请的类型
	 */
	@Column
	private String applyType;

	/**
	 * 申请说明
	 */
	@Column
	private String applyDescribe;

	/**
	 * 申请人用户ID
	 */
	@Column
	private String userId;
	// Marked transient, so it is never read from or written to the table, and it is null on loaded
	// rows until code sets it. @JsonProperty keeps it in JSON output and input even though no
	// column backs it.
	@Transient
	@JsonProperty
	private String userName;
	// Shares the userId column with the String field above. insertable and updatable are false, so
	// this join is read-only and changing applyUser never changes which user is saved. JPA fetches
	// a ManyToOne eagerly by default, so loading an approval also loads its User.
	@ManyToOne
	@JoinColumn(name = "userId", referencedColumnName = "id", insertable = false, updatable = false)
	private User applyUser;

	/**
	 * 审批人用户ID
	 */
	@Column
	private String approvedUserIds;

	/**
	 * 审批状态
	 */
	@Column
	private Integer approvalStatus;

	/**
	 * 创建时间
	 */
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	/**
	 * 审批时间
	 */
	@Column(columnDefinition = "datetime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date approvalTime;

	/**
	 * 审批说明
	 */
	@Column
	private String approvalResult;

	/** 文件大小 */
	@Column
	private Long fileSize;

	/** 文件图标 */
	@Column
	private String fileIcon;

	// Sets only the transient userName and leaves every persisted field null. A row saved straight
	// from this constructor would have no path, no user and no status.
	public FileDownloadApproval(String userName) {
		this.userName = userName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getApplyType() {
		return applyType;
	}

	public String getApplyDescribe() {
		return applyDescribe;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public User getApplyUser() {
		return applyUser;
	}

	public String getApprovedUserIds() {
		return approvedUserIds;
	}

	public Integer getApprovalStatus() {
		return approvalStatus;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getApprovalTime() {
		return approvalTime;
	}

	public String getApprovalResult() {
		return approvalResult;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public String getFileIcon() {
		return fileIcon;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}

	public void setApplyDescribe(String applyDescribe) {
		this.applyDescribe = applyDescribe;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	// Marked for JSON so that incoming request bodies can fill the transient name, which the table
	// never stores.
	@JsonProperty
	public void setUserName(String userName) {
		this.userName = userName;
	}

	// Changes only the in-memory association. To save a different applicant, call setUserId.
	public void setApplyUser(User applyUser) {
		this.applyUser = applyUser;
	}

	public void setApprovedUserIds(String approvedUserIds) {
		this.approvedUserIds = approvedUserIds;
	}

	public void setApprovalStatus(Integer approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setApprovalTime(Date approvalTime) {
		this.approvalTime = approvalTime;
	}

	public void setApprovalResult(String approvalResult) {
		this.approvalResult = approvalResult;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileIcon(String fileIcon) {
		this.fileIcon = fileIcon;
	}

	// applyUser is kept on the object but never written, because its join column is read-only.
	// Only userId is stored, so callers should pass the same user in both. userName is not stored
	// either.
	public FileDownloadApproval(String filePath, String applyType, String applyDescribe, String userId, String userName,
			User applyUser, String approvedUserIds, Integer approvalStatus, Date createTime, Date approvalTime,
			String approvalResult, Long fileSize, String fileIcon) {
		this.filePath = filePath;
		this.applyType = applyType;
		this.applyDescribe = applyDescribe;
		this.userId = userId;
		this.userName = userName;
		this.applyUser = applyUser;
		this.approvedUserIds = approvedUserIds;
		this.approvalStatus = approvalStatus;
		this.createTime = createTime;
		this.approvalTime = approvalTime;
		this.approvalResult = approvalResult;
		this.fileSize = fileSize;
		this.fileIcon = fileIcon;
	}

	public FileDownloadApproval() {
	}

}
