/*
 * Maps each row of table c_client_heart_beat to one report from a client for a user. Each report
 * carries a type, host name, client version, id lists for VMs and apps, and a numeric creation
 * time. The index on userId supports fetching the reports of one user. Entities are cached with
 * the READ_WRITE strategy, and the class holds only accessors and constructors.
 */
package com.norvalio.main.api.model.client;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_client_heart_beat", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
    @Index(columnList = "userId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ClientHeartBeat extends IdColumn {
    @Column
    private String userId;
    @Column
    private String type;
    @Column
    private String hostName;
    @Column
    private String clientVersion;
    // Each id list is a single longtext string, so any number of ids fits in one column; the
    // separator and format are left to the code that writes it.
    @Column(columnDefinition = "longtext")
    private String vmIds;
    @Column(columnDefinition = "longtext")
    private String appIds;
    // Unlike the Date fields in other entities here, this is a Long; the class does not fix its
    // unit.
    @Column
    private Long createTime;

    public String getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getHostName() {
        return hostName;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getVmIds() {
        return vmIds;
    }

    public String getAppIds() {
        return appIds;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setVmIds(String vmIds) {
        this.vmIds = vmIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }


    // Sets every persisted field in one call; no field is derived or checked.
    public ClientHeartBeat(String userId, String type, String hostName, String clientVersion, String vmIds, String appIds, Long createTime) {
        this.userId = userId;
        this.type = type;
        this.hostName = hostName;
        this.clientVersion = clientVersion;
        this.vmIds = vmIds;
        this.appIds = appIds;
        this.createTime = createTime;
    }

    // JPA needs this to create instances when it loads rows.
    public ClientHeartBeat() {
    }
}
