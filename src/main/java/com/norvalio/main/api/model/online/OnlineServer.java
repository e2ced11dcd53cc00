/*
 * Maps one row of table c_online_server with these fields: the modelId and orderId strings, the
 * serverUuid and wiseServerId identifiers, an online counter, the deployment progress fields
 * deployPercent and deploying, a deviceState string, and shipping and creation times. The modelId
 * and orderId values are plain string columns, not JPA associations, so finding the rows they name
 * takes explicit queries. The class holds no logic. Reads may be served from Hibernate's
 * second-level cache under a read-write strategy when that cache is enabled.
 */
package com.norvalio.main.api.model.online;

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
@Table(name="c_online_server", uniqueConstraints = @UniqueConstraint(columnNames="id"))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class OnlineServer extends IdColumn {
    @Column
    private String modelId;
    @Column
    private String orderId;
    @Column
    private String serverUuid;
    @Column
    private String wiseServerId;
    /**
     * online is a primitive long, so it defaults to 0 and a NULL column value cannot be loaded
     * into it.
     */
    @Column
    private long online;
    /**
     * deployPercent is a primitive int, and nothing here keeps it within 0 to 100. Any range check
     * must happen in the code that sets it.
     */
    @Column
    private int deployPercent;
    /**
     * Unlike the primitive fields, deploying is a Boolean wrapper and can be null, and
     * getDeploying returns it as is. Unboxing it to boolean while it is null throws a
     * NullPointerException.
     */
    @Column
    private Boolean deploying;
    @Column
    private String deviceState;
    /**
     * shippingTime and createTime keep the date and the time of day; the datetime definition
     * affects only generated DDL.
     */
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date shippingTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;


    public String getModelId() {
        return this.modelId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getServerUuid() {
        return this.serverUuid;
    }

    public String getWiseServerId() {
        return this.wiseServerId;
    }

    public long getOnline() {
        return this.online;
    }

    public int getDeployPercent() {
        return this.deployPercent;
    }

    public Boolean getDeploying() {
        return this.deploying;
    }

    public String getDeviceState() {
        return this.deviceState;
    }

    /**
     * Returns the stored Date itself rather than a copy, so edits to it change this entity.
     */
    public Date getShippingTime() {
        return this.shippingTime;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setOnline(long online) {
        this.online = online;
    }

    public void setDeployPercent(int deployPercent) {
        this.deployPercent = deployPercent;
    }

    public void setDeploying(Boolean deploying) {
        this.deploying = deploying;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public void setShippingTime(Date shippingTime) {
        this.shippingTime = shippingTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Sets every mapped column except the id, which is left to the superclass.
     */
    public OnlineServer(String modelId, String orderId, String serverUuid, String wiseServerId, long online, int deployPercent, Boolean deploying, String deviceState, Date shippingTime, Date createTime) {
        this.modelId= modelId;
        this.orderId= orderId;
        this.serverUuid= serverUuid;
        this.wiseServerId= wiseServerId;
        this.online= online;
        this.deployPercent= deployPercent;
        this.deploying= deploying;
        this.deviceState= deviceState;
        this.shippingTime= shippingTime;
        this.createTime= createTime;
    }
    /**
     * JPA requires this no-argument constructor to load rows.
     */
    public OnlineServer(){

    }
}
