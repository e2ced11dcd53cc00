/*
 * Maps an application record to table c_rd_app: display data (name, note, base64 icon, category,
 * suffix), launch data (appType, connectionMode, cmd, workingDir, filePath), a publish flag, a
 * free-form payload, and the region, zone, wiseServerId, appServerId and modelId it belongs to.
 * The four indexed columns, wiseServerId, regionId, zoneId and appServerId, back lookups by those
 * keys. Three transient fields, isDirect, hostAddress and natAddress, are set in memory for the
 * caller and are lost on save and reload. Instances use Hibernate's READ_WRITE second-level cache.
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
 * @类名: RdApp
 * @描述: RD应用
 */
@Entity
@Table(name = "c_rd_app", uniqueConstraints = { @UniqueConstraint(columnNames = { "id"}) },
        indexes = {@Index(columnList = "wiseServerId"), @Index(columnList = "regionId"),
                @Index(columnList = "zoneId"), @Index(columnList = "appServerId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RdApp extends IdColumn{

    // Primitive long; it is 0 until set, and a NULL in the column cannot be loaded into it.
    @Column
    private long remoteId;
    @Column
    private String name;
    @Column
    private String note;
    // columnDefinition is passed into generated DDL as written, so schema creation relies on a
    // database that accepts the longtext type; the same holds for payload.
    @Column(columnDefinition = "longtext")
    private String iconBase64;
    // Kept as a boxed Integer, so an unset type is null; this class attaches no meaning to its
    // values.
    @Column
    private Integer appType;
    @Column
    private String connectionMode;
    @Column
    private String cmd;
    @Column
    private String workingDir;
    @Column
    private String filePath;
    //分类
    @Column
    private String category;
    @Column
    private Boolean publish;
    @Column
    private String suffix;
    //资源ID
    @Column
    private String regionId;
    //可用区ID
    @Column
    private String zoneId;
    @Column
    private String wiseServerId;
    //应用服务器ID
    @Column
    private String appServerId;
    //模板ID
    @Column
    private String modelId;
    // Stored as longtext like iconBase64; this class treats it as an opaque string.
    @Column(columnDefinition = "longtext")
    private String payload;
    //是否直连 默认false
    @Transient
    private boolean isDirect = false;
    //应用服务器IP
    @Transient
    private String hostAddress;
    // Transient like hostAddress, so it is null on every loaded instance until set.
    @Transient
    private String natAddress;

    public long getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public Integer getAppType() {
        return appType;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public String getCmd() {
        return cmd;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCategory() {
        return category;
    }

    // Boxed Boolean, so an unset publish flag is null rather than false.
    public Boolean getPublish() {
        return publish;
    }

    public String getSuffix() {
        return suffix;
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

    public String getAppServerId() {
        return appServerId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getPayload() {
        return payload;
    }

    // The getter is named isDirect and the setter setDirect, so JavaBeans tools see a boolean
    // property called direct, not isDirect.
    public boolean isDirect() {
        return isDirect;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getNatAddress() {
        return natAddress;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public void setAppType(Integer appType) {
        this.appType = appType;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPublish(Boolean publish) {
        this.publish = publish;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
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

    public void setAppServerId(String appServerId) {
        this.appServerId = appServerId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    // Assigns the field without this., which works because the parameter is named direct and does
    // not shadow isDirect.
    public void setDirect(boolean direct) {
        isDirect = direct;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setNatAddress(String natAddress) {
        this.natAddress = natAddress;
    }

    // Takes all twenty-one fields, including the three transient ones, and overwrites the false
    // default of isDirect with the given value; no id is set.
    public RdApp(long remoteId, String name, String note, String iconBase64, Integer appType, String connectionMode, String cmd, String workingDir, String filePath, String category, Boolean publish, String suffix, String regionId, String zoneId, String wiseServerId, String appServerId, String modelId, String payload, boolean isDirect, String hostAddress, String natAddress) {
        this.remoteId = remoteId;
        this.name = name;
        this.note = note;
        this.iconBase64 = iconBase64;
        this.appType = appType;
        this.connectionMode = connectionMode;
        this.cmd = cmd;
        this.workingDir = workingDir;
        this.filePath = filePath;
        this.category = category;
        this.publish = publish;
        this.suffix = suffix;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.wiseServerId = wiseServerId;
        this.appServerId = appServerId;
        this.modelId = modelId;
        this.payload = payload;
        this.isDirect = isDirect;
        this.hostAddress = hostAddress;
        this.natAddress = natAddress;
    }

    // No-arg constructor for JPA; isDirect keeps its false initializer and every other field its
    // default.
    public RdApp() {
    }
}
