/*
 * Maps a pool record to table c_physics_server_pool with its remote and template ids, name,
 * connection and desktop counts, per-user connection limit, placement by region, zone and
 * wiseServerId, and an avaliable flag. The physicsServers list is transient, so the PhysicsServer
 * members are never stored through this entity; code that needs them must fetch them separately
 * and attach them with setPhysicsServers. Instances go into Hibernate's READ_WRITE second-level
 * cache.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.List;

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
 * @类名: PhysicsServerPool
 * @描述: 物理服务池
 */
@Entity
@Table(name = "c_physics_server_pool", uniqueConstraints = { @UniqueConstraint(columnNames = { "id"}) },
        indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "regionId"), @Index(columnList = "zoneId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicsServerPool extends IdColumn{

    // Primitive long, so it reads 0 before being set, and its column must not hold NULL for a row
    // to load.
    @Column
    private long remoteId;
    // Boxed Long, unlike remoteId, so a pool may have no template id at all.
    @Column
    private Long templateId;
    @Column
    private String name;
    @Column
    private String note;
    @Column
    private Integer connCount;
    @Column
    private Integer desktopCount;
    @Column
    private Integer maxConnPerUser;
    @Column
    private String regionId;
    @Column
    private String zoneId;
    @Column
    private String wiseServerId;
    // Has no initializer, so this is null both on a new object and after a load, not an empty
    // list; iterate only after checking it.
    @Transient
    private List<PhysicsServer> physicsServers;
    @Column
    private Boolean avaliable;

    public long getRemoteId() {
        return remoteId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public Integer getConnCount() {
        return connCount;
    }

    public Integer getDesktopCount() {
        return desktopCount;
    }

    public Integer getMaxConnPerUser() {
        return maxConnPerUser;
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

    // Returns the same list instance that was set, so changes a caller makes to it show on this
    // pool.
    public List<PhysicsServer> getPhysicsServers() {
        return physicsServers;
    }

    public Boolean getAvaliable() {
        return avaliable;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setConnCount(Integer connCount) {
        this.connCount = connCount;
    }

    public void setDesktopCount(Integer desktopCount) {
        this.desktopCount = desktopCount;
    }

    public void setMaxConnPerUser(Integer maxConnPerUser) {
        this.maxConnPerUser = maxConnPerUser;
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

    // Stores the reference as given; nothing here links these servers back to the pool or persists
    // them.
    public void setPhysicsServers(List<PhysicsServer> physicsServers) {
        this.physicsServers = physicsServers;
    }

    public void setAvaliable(Boolean avaliable) {
        this.avaliable = avaliable;
    }

    // Takes every field, the transient list included, but no id.
    public PhysicsServerPool(long remoteId, Long templateId, String name, String note, Integer connCount, Integer desktopCount, Integer maxConnPerUser, String regionId, String zoneId, String wiseServerId, List<PhysicsServer> physicsServers, Boolean avaliable) {
        this.remoteId = remoteId;
        this.templateId = templateId;
        this.name = name;
        this.note = note;
        this.connCount = connCount;
        this.desktopCount = desktopCount;
        this.maxConnPerUser = maxConnPerUser;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.physicsServers = physicsServers;
        this.avaliable = avaliable;
    }

    // Required by JPA to instantiate loaded rows; leaves physicsServers null.
    public PhysicsServerPool() {
    }
}
