/*
 * Maps one row of table c_download_list. A row holds a title, a numeric type, user, sender,
 * recipient and group names, a numeric result, a file list in a longtext column and a content
 * string. Every column is a plain value with no association or validation, so the meaning of type
 * and Result rests with the calling code. Hibernate caches rows with a read-write strategy.
 */
package com.norvalio.main.api.model.diskexplore;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_download_list", uniqueConstraints={@UniqueConstraint(columnNames="id")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DownloadList extends IdColumn{

	/*
	 * 标题
	 */
	@Column
	private String remarks;
	
	/*
	 * 类型
	 */
	@Column
	private Integer type;
	
	/*
	 * 用户名
	 */
	@Column
	private String username;
	
	/*
	 * 发送者用户名
	 */
	@Column
	private String sender;
	
	/*
	 * 接收者
	 */
	@Column
	private String recipient;
	
	/*
	 * 组名称
	 */
	@Column
	private String groupName;
	
	/*
	 * 结果
	 */
	@Column
	private Integer Result;
	
	/*
	 * 文件列表
	 */
    @Column(columnDefinition="longtext")
	private String auditFilesInfo;
    
    /*
	 * 工单内容
	 */
	@Column
	private String content;

	public String getRemarks() {
		return remarks;
	}

	public Integer getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getGroupName() {
		return groupName;
	}

	// Returns the field spelled Result with a capital R. Because the mapping is on fields, JPQL
	// queries must name the attribute with that exact spelling.
	public Integer getResult() {
		return Result;
	}

	public String getAuditFilesInfo() {
		return auditFilesInfo;
	}

	public String getContent() {
		return content;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	// Writes the capitalised Result field. The parameter has the same name, so the this qualifier
	// is what tells the field and the parameter apart.
	public void setResult(Integer Result) {
		this.Result = Result;
	}

	public void setAuditFilesInfo(String auditFilesInfo) {
		this.auditFilesInfo = auditFilesInfo;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// Takes all nine values in the order the fields are declared. The type and Result codes are
	// stored as given, with no range check.
	public DownloadList(String remarks, Integer type, String username, String sender, String recipient, String groupName,
			Integer Result, String auditFilesInfo, String content) {
		this.remarks = remarks;
		this.type = type;
		this.username = username;
		this.sender = sender;
		this.recipient = recipient;
		this.groupName = groupName;
		this.Result = Result;
		this.auditFilesInfo = auditFilesInfo;
		this.content = content;
	}

	// No-argument constructor that JPA uses to build the entity before it fills the fields from a
	// row.
	public DownloadList() {
		super();
	}

}
