/*
 * Records one power operation on a desktop as a JPA entity in table c_power_log. Each record holds
 * the user and group, the desktop and whether it is virtual, the WISE server, the console and IP
 * address with location details for that IP, the operation type, whether it succeeded and when it
 * happened. Fields are plain columns set through setters or the full constructor, and the class
 * fills in nothing itself. desktopId and userId are indexed, and Hibernate caches the entity with
 * the read-write strategy.
 */
package com.norvalio.main.api.model.monitor;

import com.norvalio.main.api.model.common.IdColumnAndExtendProps;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * @Description: 监控云桌面的电源日志 用户ID字符串、用户名字符串、用户别名字符串、用户组ID字符串、用户组名字符串、远程桌面ID字符串、远程桌面名称字符串、 是否是虚拟桌面逻辑型数字、WISE服务器名称字符串、用户登录的终端名称字符串、 用户登录的IP地址字符串、IP相关信息字符串、IP所在国家字符串、 IP所在地区字符串、IP所在省份字符串、IP所在城市字符串、 IP网络服务商字符串、操作类型字符串、 操作是否成功逻辑型布尔值、操作生成时间等信息； 操作类型字符串是用来描述本次操作的类型； <p>
 * */
@Entity
@Table(name = "c_power_log", uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {@Index(columnList = "desktopId"), @Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PowerLog extends IdColumnAndExtendProps {

    @Column
    private String userId;

    @Column
    private String username;

    @Column
    private String alias;

    @Column
    private String groupId;

    @Column
    private String groupname;

    @Column
    private String desktopId;

    @Column
    private String desktopName;

    // Wrapper Boolean that may be null, unlike success below, which is a primitive.
    @Column
    private Boolean virtualmachine;

    @Column
    private String wiseServerName;

    @Column
    private String console;

    @Column
    private String ipaddress;

    // The IP detail columns are stored exactly as passed; nothing here derives them from
    // ipaddress, so they stay null unless the caller sets each one.
    @Column
    private String ipInfo; //IP相关信息

    @Column
    private String ipCountry; //IP所在国家

    @Column
    private String ipRegional; //IP所在地区

    @Column
    private String ipProvince; //IP所在省份

    @Column
    private String ipCity; //IP所在城市

    @Column
    private String ipISP; //网络服务商

    // Free-form String with no fixed set of values in this class; queries by type depend on
    // callers using the same spelling.
    @Column
    private String operationType;

    // Primitive boolean that cannot be null and defaults to false, so an entity built with the
    // no-arg constructor and never set reads as a failed operation.
    @Column
    private boolean success;

    // TIMESTAMP keeps date and time of day in the datetime column; the value is whatever the
    // caller passes.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date operationTime;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAlias() {
        return alias;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupname() {
        return groupname;
    }

    public String getDesktopId() {
        return desktopId;
    }

    public String getDesktopName() {
        return desktopName;
    }

    public Boolean getVirtualmachine() {
        return virtualmachine;
    }

    public String getWiseServerName() {
        return wiseServerName;
    }

    public String getConsole() {
        return console;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public String getIpInfo() {
        return ipInfo;
    }

    public String getIpCountry() {
        return ipCountry;
    }

    public String getIpRegional() {
        return ipRegional;
    }

    public String getIpProvince() {
        return ipProvince;
    }

    public String getIpCity() {
        return ipCity;
    }

    public String getIpISP() {
        return ipISP;
    }

    public String getOperationType() {
        return operationType;
    }

    // Named isSuccess because the field is a primitive boolean, which still gives the bean
    // property the name success.
    public boolean isSuccess() {
        return success;
    }

    public Date getOperationTime() {
        return operationTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setDesktopId(String desktopId) {
        this.desktopId = desktopId;
    }

    public void setDesktopName(String desktopName) {
        this.desktopName = desktopName;
    }

    public void setVirtualmachine(Boolean virtualmachine) {
        this.virtualmachine = virtualmachine;
    }

    public void setWiseServerName(String wiseServerName) {
        this.wiseServerName = wiseServerName;
    }

    public void setConsole(String console) {
        this.console = console;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public void setIpInfo(String ipInfo) {
        this.ipInfo = ipInfo;
    }

    public void setIpCountry(String ipCountry) {
        this.ipCountry = ipCountry;
    }

    public void setIpRegional(String ipRegional) {
        this.ipRegional = ipRegional;
    }

    public void setIpProvince(String ipProvince) {
        this.ipProvince = ipProvince;
    }

    public void setIpCity(String ipCity) {
        this.ipCity = ipCity;
    }

    public void setIpISP(String ipISP) {
        this.ipISP = ipISP;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setOperationTime(Date operationTime) {
        this.operationTime = operationTime;
    }

    // Takes every column at once in field order; the long run of adjacent Strings from ipaddress
    // through ipISP lets swapped arguments compile and land in the wrong columns.
    public PowerLog(String userId, String username, String alias, String groupId, String groupname, String desktopId, String desktopName, Boolean virtualmachine, String wiseServerName, String console, String ipaddress, String ipInfo, String ipCountry, String ipRegional, String ipProvince, String ipCity, String ipISP, String operationType, boolean success, Date operationTime) {
        this.userId = userId;
        this.username = username;
        this.alias = alias;
        this.groupId = groupId;
        this.groupname = groupname;
        this.desktopId = desktopId;
        this.desktopName = desktopName;
        this.virtualmachine = virtualmachine;
        this.wiseServerName = wiseServerName;
        this.console = console;
        this.ipaddress = ipaddress;
        this.ipInfo = ipInfo;
        this.ipCountry = ipCountry;
        this.ipRegional = ipRegional;
        this.ipProvince = ipProvince;
        this.ipCity = ipCity;
        this.ipISP = ipISP;
        this.operationType = operationType;
        this.success = success;
        this.operationTime = operationTime;
    }

    // JPA needs this no-argument constructor to load rows; reference fields start null and success
    // starts false.
    public PowerLog(){

    }
}
