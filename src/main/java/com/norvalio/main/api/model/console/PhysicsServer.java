/*
 * Maps one server record to table c_physics_server, holding admin credentials, host name and
 * address, a connection limit, state fields and the region, zone, wiseServerId, modelId and poolId
 * it is tied to. Indexes on wiseServerId, regionId and zoneId serve lookups filtered by those
 * columns. Two fields, remotePoolId and natAddress, are transient: they travel on the object but
 * are never written or read back, so a freshly loaded instance has them null until code sets them.
 * Instances are held in Hibernate's READ_WRITE second-level cache.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 
 * @类名: PhysicsServer
 * @描述: 物理服务器
 */
@Entity
@Table(name = "c_physics_server", uniqueConstraints = { @UniqueConstraint(columnNames = { "id"}) },
        indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "regionId"), @Index(columnList = "zoneId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicsServer extends IdColumn{

    // Primitive long, so a new object holds 0 until set, and a NULL in this column cannot be
    // loaded into it, so stored rows must carry a value.
    @Column
    private long remoteId;
    /**
     * 管理员密码
     */
    @Column
    private String adminPwd;
    /**
     * 管理员用户
     */
    @Column
    private String adminUser;
    @Column
    private String hostName;
    @Column
    private String ipAddress;
    // Integer rather than int, so an unset connection limit stays null, and code doing arithmetic
    // on it must guard against unboxing a null.
    @Column
    private Integer maxConn;
    @Column
    private String note;
    @Column
    private String pstate;
    @Column
    private String status;
    //是否在线
    @Column
    private Boolean online;
    //可用资源ID
    @Column
    private String regionId;
    //可用区ID
    @Column
    private String zoneId;
    //wise服ID
    @Column
    private String wiseServerId;
    //模板ID
    @Column
    private String modelId;
    // Plain String column with no index, unlike the region and zone ids; it is a separate field
    // from the transient remotePoolId and this class never fills one from the other.
    @Column
    private String poolId;
    //远端所属资源池
    @Transient
    private Long remotePoolId;
    //物理机nat地址
    @Transient
    private String natAddress;

    public long getRemoteId() {
        return remoteId;
    }

    public String getAdminPwd() {
        return adminPwd;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getMaxConn() {
        return maxConn;
    }

    public String getNote() {
        return note;
    }

    public String getPstate() {
        return pstate;
    }

    public String getStatus() {
        return status;
    }

    // Returns the boxed value, which is null when the online column holds NULL.
    public Boolean getOnline() {
        return online;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getWiseServerId() {
        return wiseServerId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getPoolId() {
        return poolId;
    }

    // Only holds what was set in memory since the object was built or loaded, because the field is
    // transient.
    public Long getRemotePoolId() {
        return remotePoolId;
    }

    public String getNatAddress() {
        return natAddress;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public void setAdminPwd(String adminPwd) {
        this.adminPwd = adminPwd;
    }

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMaxConn(Integer maxConn) {
        this.maxConn = maxConn;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPstate(String pstate) {
        this.pstate = pstate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setWiseServerId(String wiseServerId) {
        this.wiseServerId = wiseServerId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public void setRemotePoolId(Long remotePoolId) {
        this.remotePoolId = remotePoolId;
    }

    public void setNatAddress(String natAddress) {
        this.natAddress = natAddress;
    }

    // Fills all seventeen fields, including the two transient ones, but takes no id; the transient
    // values it receives are dropped when the entity is saved and reloaded.
    public PhysicsServer(long remoteId, String adminPwd, String adminUser, String hostName, String ipAddress, Integer maxConn, String note, String pstate, String status, Boolean online, String regionId, String zoneId, String wiseServerId, String modelId, String poolId, Long remotePoolId, String natAddress) {
        this.remoteId = remoteId;
        this.adminPwd = adminPwd;
        this.adminUser = adminUser;
        this.hostName = hostName;
        this.ipAddress = ipAddress;
        this.maxConn = maxConn;
        this.note = note;
        this.pstate = pstate;
        this.status = status;
        this.online = online;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.modelId = modelId;
        this.poolId = poolId;
        this.remotePoolId = remotePoolId;
        this.natAddress = natAddress;
    }

    // No-arg constructor that JPA uses when it materialises rows; every field keeps its default,
    // with remoteId at 0 and the rest null.
    public PhysicsServer() {
    }
}
