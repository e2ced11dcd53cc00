/*
 * Maps one issue raised against an external order to a row of c_external_order_issues, with its
 * type, description, handling state, creator, handler and timestamps. The order is referenced only
 * by an id string, with no JPA relation, so this mapping never checks that the order exists and
 * never removes issues along with it. It uses the same read-write second-level cache setup as the
 * other entities here.
 */
package com.norvalio.main.api.model.external;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_external_order_issues", uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ExternalOrderIssue extends IdColumn {
    //event reason
	@Column
    private String issueType;  
    //事件描述
    @Column(columnDefinition = "longtext")
    private String issueDesc;     
    //新增   处理中   关闭  ,拒绝
    @Column
    @Enumerated(EnumType.STRING)
    private ExternalOrderIssueType handType;   
    //用户  user
    @Column
    private String creator;         
    //处理人  user
    @Column
    private String handler;         
    //外部工单id
    @Column
    private String externalOrderId;
    //更新日期
    @Column(columnDefinition = "datetime")
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date updateTime;
    //创建日期
    @Column(columnDefinition = "datetime")
    @Temporal(value = TemporalType.TIMESTAMP)
    private Date createTime;
    
    
	public String getIssueType() {
		return issueType;
	}
	public String getIssueDesc() {
		return issueDesc;
	}
	// Stored by the ExternalOrderIssueType constant name; null means no handling state has been
	// set.
	public ExternalOrderIssueType getHandType() {
		return handType;
	}
	public String getCreator() {
		return creator;
	}
	public String getHandler() {
		return handler;
	}
	// Holds the order id as plain text, so queries for an order's issues must match this string
	// exactly.
	public String getExternalOrderId() {
		return externalOrderId;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}
	public void setIssueDesc(String issueDesc) {
		this.issueDesc = issueDesc;
	}
	public void setHandType(ExternalOrderIssueType handType) {
		this.handType = handType;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public void setHandler(String handler) {
		this.handler = handler;
	}
	public void setExternalOrderId(String externalOrderId) {
		this.externalOrderId = externalOrderId;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	// Takes the eight fields in declaration order; creator, handler and the order id are adjacent
	// Strings, so swapping them compiles without complaint.
	public ExternalOrderIssue(String issueType, String issueDesc,
			ExternalOrderIssueType handType, String creator, String handler,
			String externalOrderId, Date updateTime, Date createTime) {
		super();
		this.issueType = issueType;
		this.issueDesc = issueDesc;
		this.handType = handType;
		this.creator = creator;
		this.handler = handler;
		this.externalOrderId = externalOrderId;
		this.updateTime = updateTime;
		this.createTime = createTime;
	}
	// Leaves all fields null; JPA uses it when it loads rows.
	public ExternalOrderIssue() {
	}
    
   
    
    
    
}
