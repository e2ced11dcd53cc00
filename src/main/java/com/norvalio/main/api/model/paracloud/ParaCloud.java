/*
 * Describes one para cloud as a JPA entity in c_para_cloud, and Hibernate caches it with a
 * read-write strategy. The entity carries addresses, region and zone ids, a username and password,
 * a heartbeat number, an availability flag, a long message, and creation and sync timestamps. It
 * inherits from IdColumnAndExtendProps rather than IdColumn. The class itself only stores and
 * returns values, so updating heartbeat, availability or syncTime is left to callers.
 */
package com.norvalio.main.api.model.paracloud;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Unlike CaeApp, this table declares no index on regionId or zoneId, only the unique constraint on
 * id.
 */
@Entity
@Table(name = "c_para_cloud", uniqueConstraints = @UniqueConstraint(columnNames = {"id"}))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ParaCloud extends IdColumnAndExtendProps {
    @Column
    private String name;
    @Column
    private String address;
    //region id
    @Column
    private String regionId;
    //zone set id
    @Column
    private String zoneId;
    //management 地址
    @Column
    private String management;
    @Column
    private String intranet;
    //心跳
    @Column
    private Long heartbeat;
    // avaliable is a Boolean wrapper, so a row can be true, false or null, and a caller that
    // unboxes it in a condition must handle null first.
    @Column
    private Boolean avaliable;
    @Column
    private String username;
    @Column
    private String password;
    @Column
    private String enterprise;
    @Column
    private String groupId;
    // longtext lets message hold far more text than the default string column.
    @Column(columnDefinition = "longtext")
    private String message;
    // Like avaliable, isPrivate is a nullable Boolean. Its accessors are named getIsPrivate and
    // setIsPrivate, so bean tools call the property isPrivate.
    @Column
    private Boolean isPrivate;
    @Column
    private String addomain;
    // Both timestamps are stored as datetime, and TemporalType.TIMESTAMP keeps the time of day
    // along with the date.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date syncTime;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getManagement() {
        return management;
    }

    public String getIntranet() {
        return intranet;
    }

    // Returns the stored number as is, null until a value is set; the class does not interpret its
    // unit.
    public Long getHeartbeat() {
        return heartbeat;
    }

    public Boolean getAvaliable() {
        return avaliable;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getIsPrivate() {
        return isPrivate;
    }

    public String getAddomain() {
        return addomain;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getSyncTime() {
        return syncTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setManagement(String management) {
        this.management = management;
    }

    public void setIntranet(String intranet) {
        this.intranet = intranet;
    }

    public void setHeartbeat(Long heartbeat) {
        this.heartbeat = heartbeat;
    }

    public void setAvaliable(Boolean avaliable) {
        this.avaliable = avaliable;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIsPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setAddomain(String addomain) {
        this.addomain = addomain;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // syncTime changes only through this setter or the full constructor; nothing here updates it
    // on its own.
    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }

    // Fills all seventeen declared columns in order and assigns none of the inherited fields
    // itself. Many of the parameters are adjacent Strings, so a swapped argument compiles
    // silently.
    public ParaCloud(String name,
                     String address,
                     String regionId,
                     String zoneId,
                     String management,
                     String intranet,
                     Long heartbeat,
                     Boolean avaliable,
                     String username,
                     String password,
                     String enterprise,
                     String groupId,
                     String message,
                     Boolean isPrivate,
                     String addomain,
                     Date createTime,
                     Date syncTime) {
        this.name = name;
        this.address = address;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.management = management;
        this.intranet = intranet;
        this.heartbeat = heartbeat;
        this.avaliable = avaliable;
        this.username = username;
        this.password = password;
        this.enterprise = enterprise;
        this.groupId = groupId;
        this.message = message;
        this.isPrivate = isPrivate;
        this.addomain = addomain;
        this.createTime = createTime;
        this.syncTime = syncTime;
    }

    // JPA requires this constructor for loading rows, and every field stays null until Hibernate
    // populates it.
    public ParaCloud() {
    }
}
