/*
 * Maps one row of table c_online_vm for a single VM. It holds the vmname, the resource counts
 * cpucore, memory, disk and gpupv, and the onlineUserId, onlineServerId and orderId strings it
 * links to. It also holds deployment progress fields and a vmId string. The deployment fields have
 * the same names and types as those in OnlineUser. The links are plain string columns rather than
 * associations. Reads may come from Hibernate's second-level cache under a read-write strategy
 * when that cache is enabled.
 */
package com.norvalio.main.api.model.online;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="c_online_vm", uniqueConstraints = @UniqueConstraint(columnNames="id"))
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class OnlineVm extends IdColumn {
    @Column
    private String onlineUserId;
    @Column
    private String vmname;
    /**
     * The four resource counts are primitive ints: they start at 0, cannot hold null and carry no
     * unit or range check here. A row with a NULL in any of them fails to load.
     */
    @Column
    private int cpucore;
    @Column
    private int memory;
    @Column
    private int disk;
    @Column
    private int gpupv;
    @Column
    private String onlineServerId;
    @Column
    private String orderId;
    /**
     * deployPercent is a primitive int with no bound enforced, and deployState and action are
     * unconstrained strings.
     */
    @Column
    private int deployPercent;
    @Column
    private String deployState;
    @Column
    private String action;
    /**
     * The longtext mapping lets deployMsg exceed the default string column length; it only shapes
     * generated DDL.
     */
    @Column(columnDefinition = "longtext")
    private String deployMsg;
    /**
     * vmId is a separate string column from the id inherited from the superclass.
     */
    @Column
    private String vmId;


    public String getOnlineUserId() {
        return this.onlineUserId;
    }

    public String getVmname() {
        return this.vmname;
    }

    public int getCpucore() {
        return this.cpucore;
    }

    public int getMemory() {
        return this.memory;
    }

    public int getDisk() {
        return this.disk;
    }

    public int getGpupv() {
        return this.gpupv;
    }

    public String getOnlineServerId() {
        return this.onlineServerId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public int getDeployPercent() {
        return this.deployPercent;
    }

    public String getDeployState() {
        return this.deployState;
    }

    public String getAction() {
        return this.action;
    }

    public String getDeployMsg() {
        return this.deployMsg;
    }

    public String getVmId() {
        return this.vmId;
    }

    public void setOnlineUserId(String onlineUserId) {
        this.onlineUserId = onlineUserId;
    }

    public void setVmname(String vmname) {
        this.vmname = vmname;
    }

    public void setCpucore(int cpucore) {
        this.cpucore = cpucore;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public void setDisk(int disk) {
        this.disk = disk;
    }

    public void setGpupv(int gpupv) {
        this.gpupv = gpupv;
    }

    public void setOnlineServerId(String onlineServerId) {
        this.onlineServerId = onlineServerId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDeployPercent(int deployPercent) {
        this.deployPercent = deployPercent;
    }

    public void setDeployState(String deployState) {
        this.deployState = deployState;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDeployMsg(String deployMsg) {
        this.deployMsg = deployMsg;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    /**
     * Takes thirteen values in field order and leaves the id unset. The three link strings are not
     * checked against other tables.
     */
    public OnlineVm(String onlineUserId, String vmname, int cpucore, int memory, int disk, int gpupv, String onlineServerId, String orderId, int deployPercent, String deployState, String action, String deployMsg, String vmId) {
        this.onlineUserId= onlineUserId;
        this.vmname= vmname;
        this.cpucore= cpucore;
        this.memory= memory;
        this.disk= disk;
        this.gpupv= gpupv;
        this.onlineServerId= onlineServerId;
        this.orderId= orderId;
        this.deployPercent= deployPercent;
        this.deployState= deployState;
        this.action= action;
        this.deployMsg= deployMsg;
        this.vmId= vmId;
    }

    /**
     * JPA needs this no-argument constructor to build the rows it loads.
     */
    public OnlineVm(){

    }
}
