/*
 * Maps one row of table c_wise_server to a server record holding its name, region and zone,
 * network addresses, login fields, enterprise and group ids, flags, a long message, timestamps and
 * several disk-service URL and mapping fields. Region and zone are plain indexed string columns,
 * and other tables point at a server by storing its id as a string, not through a JPA
 * relationship. Three transient lists, of AppServer, WiseServerNetwork and WiseHost objects, let a
 * caller attach related records to one server object; they are never persisted, so a loaded server
 * has them empty until a caller fills them. Accessors read or replace fields with no validation.
 */
package com.norvalio.main.api.model.console;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The unique constraint names the inherited id column; only regionId and zoneId are indexed, so
 * queries on other columns such as groupId or domain scan the table. READ_WRITE keeps loaded
 * servers in Hibernate's second-level cache, so changes made outside Hibernate may not be seen
 * until the cached entry is dropped.
 */
@Entity
@Table(name = "c_wise_server", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"id"})
}, indexes = {
        @Index(columnList = "regionId"),
        @Index(columnList = "zoneId"),
})
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WiseServer extends IdColumnAndExtendProps {

    @Column
    private String name;

    @Column
    private String regionId;

    @Column
    private String zoneId;

    @Column
    private String address;

    // The management, intranet, gateway, direct and domain fields are free text; no format of
    // address or host name is checked here.
    @Column
    private String management;

    @Column
    private String intranet;

    @Column
    private String gateway;

    @Column
    private String direct;

    @Column
    private String domain;

    // A nullable Long; the class records no unit for it, so its meaning comes only from the code
    // that writes it.
    @Column
    private Long heartbeat;

    // Boolean wrapper, so null, true and false are three distinct states and unboxing an unset
    // value throws a NullPointerException.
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

    // longtext lets the message exceed the 255-character default that plain String columns get
    // under JPA schema generation.
    @Column(columnDefinition = "longtext")
    private String message;

    // With a Boolean field named isPrivate the accessors are getIsPrivate and setIsPrivate, so the
    // bean property is called isPrivate, not private; the same holds for isDefault below.
    @Column
    private Boolean isPrivate;

    // Nothing in this class restricts how many servers have this flag set; any single-default rule
    // has to be kept by callers.
    @Column
    private Boolean isDefault;

    @Column
    private String addomain;

    // Neither createTime nor syncTime is set automatically; both stay null until a caller assigns
    // them.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date syncTime;

    // Each URL, host and map field below is one plain text column of default length, so any
    // structure inside a value is not known to the database.
    @Column
    private String webdavUrl;

    @Column
    private String wiseDiskServerUrl;

    @Column
    private String wiseDiskTrackServerHost;

    @Column
    private String wiseDiskTrackServerHostMap;

    @Column
    private String wiseDiskTrackServerPortMap;

    // The three transient lists start empty so a new server can collect related records straight
    // away; they are not saved with the server and are not restored when it is loaded.
    @Transient
    private List<AppServer> appServers = new ArrayList<AppServer>();
    @Transient
    private List<WiseServerNetwork> wiseServerNetworks = new ArrayList<WiseServerNetwork>();
    @Transient
    private List<WiseHost> wiseHosts = new ArrayList<WiseHost>();

    public String getName() {
        return name;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getAddress() {
        return address;
    }

    public String getManagement() {
        return management;
    }

    public String getIntranet() {
        return intranet;
    }

    public String getGateway() {
        return gateway;
    }

    public String getDirect() {
        return direct;
    }

    public String getDomain() {
        return domain;
    }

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

    public Boolean getIsDefault() {
        return isDefault;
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

    public String getWebdavUrl() {
        return webdavUrl;
    }

    public String getWiseDiskServerUrl() {
        return wiseDiskServerUrl;
    }

    public String getWiseDiskTrackServerHost() {
        return wiseDiskTrackServerHost;
    }

    public String getWiseDiskTrackServerHostMap() {
        return wiseDiskTrackServerHostMap;
    }

    public String getWiseDiskTrackServerPortMap() {
        return wiseDiskTrackServerPortMap;
    }

    // Each list getter returns the live list, not a copy, so changes through the result change
    // this server.
    public List<AppServer> getAppServers() {
        return appServers;
    }

    public List<WiseServerNetwork> getWiseServerNetworks() {
        return wiseServerNetworks;
    }

    public List<WiseHost> getWiseHosts() {
        return wiseHosts;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setManagement(String management) {
        this.management = management;
    }

    public void setIntranet(String intranet) {
        this.intranet = intranet;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setDirect(String direct) {
        this.direct = direct;
    }

    public void setDomain(String domain) {
        this.domain = domain;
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

    public void setIsPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setAddomain(String addomain) {
        this.addomain = addomain;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }

    public void setWebdavUrl(String webdavUrl) {
        this.webdavUrl = webdavUrl;
    }

    public void setWiseDiskServerUrl(String wiseDiskServerUrl) {
        this.wiseDiskServerUrl = wiseDiskServerUrl;
    }

    public void setWiseDiskTrackServerHost(String wiseDiskTrackServerHost) {
        this.wiseDiskTrackServerHost = wiseDiskTrackServerHost;
    }

    public void setWiseDiskTrackServerHostMap(String wiseDiskTrackServerHostMap) {
        this.wiseDiskTrackServerHostMap = wiseDiskTrackServerHostMap;
    }

    public void setWiseDiskTrackServerPortMap(String wiseDiskTrackServerPortMap) {
        this.wiseDiskTrackServerPortMap = wiseDiskTrackServerPortMap;
    }

    // Each list setter keeps the passed reference unchanged, so a null argument leaves that list
    // null.
    public void setAppServers(List<AppServer> appServers) {
        this.appServers = appServers;
    }

    public void setWiseServerNetworks(List<WiseServerNetwork> wiseServerNetworks) {
        this.wiseServerNetworks = wiseServerNetworks;
    }

    public void setWiseHosts(List<WiseHost> wiseHosts) {
        this.wiseHosts = wiseHosts;
    }

    // Copies every argument into its field as given; null list arguments replace the empty
    // defaults with null.
    public WiseServer(String name, String regionId, String zoneId, String address, String management, String intranet,
                      String gateway, String direct, String domain, Long heartbeat, Boolean avaliable, String username,
                      String password, String enterprise, String groupId, String message, Boolean isPrivate,
                      Boolean isDefault, String addomain, Date createTime, Date syncTime, String webdavUrl,
                      String wiseDiskServerUrl, String wiseDiskTrackServerHost, String wiseDiskTrackServerHostMap,
                      String wiseDiskTrackServerPortMap, List<AppServer> appServers,
                      List<WiseServerNetwork> wiseServerNetworks, List<WiseHost> wiseHosts) {
        this.name = name;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.address = address;
        this.management = management;
        this.intranet = intranet;
        this.gateway = gateway;
        this.direct = direct;
        this.domain = domain;
        this.heartbeat = heartbeat;
        this.avaliable = avaliable;
        this.username = username;
        this.password = password;
        this.enterprise = enterprise;
        this.groupId = groupId;
        this.message = message;
        this.isPrivate = isPrivate;
        this.isDefault = isDefault;
        this.addomain = addomain;
        this.createTime = createTime;
        this.syncTime = syncTime;
        this.webdavUrl = webdavUrl;
        this.wiseDiskServerUrl = wiseDiskServerUrl;
        this.wiseDiskTrackServerHost = wiseDiskTrackServerHost;
        this.wiseDiskTrackServerHostMap = wiseDiskTrackServerHostMap;
        this.wiseDiskTrackServerPortMap = wiseDiskTrackServerPortMap;
        this.appServers = appServers;
        this.wiseServerNetworks = wiseServerNetworks;
        this.wiseHosts = wiseHosts;
    }

    // Required by JPA to instantiate rows on load; all columns stay null and the three lists stay
    // empty.
    public WiseServer() {
    }

}
