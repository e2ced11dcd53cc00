/*
 * JPA entity for table c_order_deploy_log recording one state change: the order and flow it
 * belongs to, the user who made it, the State before and after, a remark and a creation time.
 * Indexes on externalOrderId and flowId support lookups by either column. The class only holds
 * values and fills in nothing on its own.
 */
package com.norvalio.main.api.model.external.flow;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_order_deploy_log", uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})},
        indexes = {@Index(columnList = "externalOrderId"), @Index(columnList = "flowId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DeployLog extends IdColumn {

    @Column
    private String externalOrderId;

    // A plain string column rather than a JPA association, so the mapping enforces no link to any
    // other row.
    @Column
    private String flowId;

    @Column
    private String userId;

    @Column
    private String username;

    // Both states are stored by constant name. A change made through OPERATION_2_DEPLOY, for
    // example, would be recorded with preState OPERATIONING and postState DEPLOYING.
    @Column
    @Enumerated(EnumType.STRING)
    private State preState;

    @Column
    @Enumerated(EnumType.STRING)
    private State postState;

    // longtext allows remarks longer than the default string length.
    @Column(columnDefinition = "longtext")
    private String remark;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public State getPreState() {
        return preState;
    }

    public State getPostState() {
        return postState;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPreState(State preState) {
        this.preState = preState;
    }

    public void setPostState(State postState) {
        this.postState = postState;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Sets every column but the inherited id; createTime is stored exactly as passed.
    public DeployLog(String externalOrderId, String flowId, String userId, String username, State preState, State postState, String remark, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.flowId = flowId;
        this.userId = userId;
        this.username = username;
        this.preState = preState;
        this.postState = postState;
        this.remark = remark;
        this.createTime = createTime;
    }

    // Required by JPA for loading rows.
    public DeployLog() {
    }
}
