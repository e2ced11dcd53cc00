/*
 * JPA entity for table c_business_flow recording one workflow instance against an external order:
 * its current State, an ExternalOrderReqType, a free-text remark and log, user fields, and update
 * and creation timestamps. Rows are indexed by externalOrderId for lookup by order, and DeployLog
 * has a column of the same name. The class only holds values. Moving state along the transitions
 * that State.getNextStates lists is left to callers, as is keeping updateTime current.
 */
package com.norvalio.main.api.model.external.flow;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.external.ExternalOrderReqType;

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

/**
 * The index on externalOrderId speeds lookups by that column but does not make it unique, so
 * several flows may share one order id.
 */
@Entity
@Table(name = "c_business_flow", uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})},
        indexes = {@Index(columnList = "externalOrderId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BusinessFlow extends IdColumn {

    @Column
    private String externalOrderId;

    @Column
    private String name;

    // longtext lifts remark and log beyond the 255-character default that JPA applies to the plain
    // string columns.
    @Column(columnDefinition = "longtext")
    private String remark;

    @Column(columnDefinition = "longtext")
    private String log;

    // Stored by constant name, so renaming a State constant stops existing rows from mapping,
    // while reordering the constants does not.
    @Column
    @Enumerated(EnumType.STRING)
    private State state;

    @Column
    private String userId;

    @Column
    private String username;

    @Column
    private String deployer;

    // An Integer wrapper, so null can mean no value was given, unlike a primitive that would read
    // as 0.
    @Column
    private Integer newUsers;

    @Column
    @Enumerated(EnumType.STRING)
    private ExternalOrderReqType reqType;

    // updateTime and createTime both keep date and time; neither is set automatically by this
    // class.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public String getLog() {
        return log;
    }

    public State getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getDeployer() {
        return deployer;
    }

    public Integer getNewUsers() {
        return newUsers;
    }

    public ExternalOrderReqType getReqType() {
        return reqType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDeployer(String deployer) {
        this.deployer = deployer;
    }

    public void setNewUsers(Integer newUsers) {
        this.newUsers = newUsers;
    }

    public void setReqType(ExternalOrderReqType reqType) {
        this.reqType = reqType;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // Sets every column except the inherited id.
    public BusinessFlow(String externalOrderId, String name, String remark, String log, State state, String userId, String username, String deployer, Integer newUsers, ExternalOrderReqType reqType, Date updateTime, Date createTime) {
        this.externalOrderId = externalOrderId;
        this.name = name;
        this.remark = remark;
        this.log = log;
        this.state = state;
        this.userId = userId;
        this.username = username;
        this.deployer = deployer;
        this.newUsers = newUsers;
        this.reqType = reqType;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    // Required by JPA for loading rows.
    public BusinessFlow() {
    }
}
