/*
 * Records one remote application session as a JPA entity in table c_rdapp_log. Each record holds
 * the remote log id, the user and group, the application id and name, the WISE server, the console
 * and IP address, and the start, last-activity and close times with a closed flag. It follows the
 * desktop session log, but with an application in place of a desktop and no virtual-machine flag.
 * Fields are plain columns moved through getters, setters or the full constructor with no checks.
 * appId and userId are indexed, and Hibernate caches the entity with the read-write strategy.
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
 * @Description: 监控远程应用使用日志<P />
 * 1、创建RdAppLog类的远程日志ID长整型数字、用户ID字符串、用户名字符串、用户别名字符串、用户组ID字符串、用户组名字符串、远程应用ID字符串、远程应用名称字符串、
 * WISE服务器名称字符串、用户登录的终端名称字符串、用户登录的IP地址字符串、远程应用最后一次操作的时间时间、远程应用的开始时间时间、远程应用的关闭时间时间、
 * 远程应用是否已经完全关闭逻辑型Boolean类型的十五个属性值。<P />
 * 2、远程日志ID长整型数字是用来描述远程应用使用日志的远程ID；<P />
 * 3、用户ID字符串是用来描述使用远程应用的用户ID；<P />
 * 4、用户名字符串是用来描述远程应用的用户名；<P />
 * 5、用户别名字符串是是用来描述用户登录的用户别名；<P />
 * 6、用户组ID字符串是用来描述用户登录的所属分支节点的ID；<P />
 * 7、用户组名字符串是用来描述用户登录的所属分支节点的名称；<P />
 * 8、远程应用ID字符串是用来描述登录的远程应用的ID；<P />
 * 9、远程应用名称字符串是用来描述登录的远程应用的名称；<P />
 * 10、WISE服务器名称字符串是用来描述远程应用所在的WISE服务器名称；<P />
 * 11、用户登录的终端名称字符串是用来描述用户是从哪台终端接入远程应用的；<P />
 * 12、用户登录的IP地址字符串是用来描述用户从哪个IP接入远程应用的；<P />
 * 13、远程应用最后一次操作的时间时间是用来描述用户在此远程应用最后一次操作的时间；<P />
 * 14、远程应用的开始时间时间是用来描述远程应用开始使用的时间；<P />
 * 15、远程应用的关闭时间时间是用来描述远程应用完全被关闭的时间；<P />
 * 16、远程应用是否已经关闭的逻辑型字Boolean类型是用来描述目前远程应用是否已经关闭了；<P />
 * <p>
 */
@Entity
@Table(name = "c_rdapp_log", uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {@Index(columnList = "appId"), @Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RdAppLog extends IdColumnAndExtendProps {

    // Primitive long that cannot be null; left unset it stores 0, which looks the same as a real
    // id of 0.
    @Column
    private long remoteLogId;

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

    // Indexed, so listing every session of one application by this id can use the index.
    @Column
    private String appId;

    @Column
    private String appName;

    @Column
    private String wiseServerName;

    @Column
    private String console;

    @Column
    private String ipaddress;

    // The datetime column definition and TIMESTAMP together keep date and time of day.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    // No code here checks that startTime is before lastTime or closeTime, so the order of the
    // times is up to the caller.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;

    // Null until set; it is not tied to closed, so closing a session needs both setCloseTime and
    // setClosed(true).
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date closeTime;

    // Wrapper Boolean that can be null, and an SQL filter on closed = false skips those rows.
    @Column
    private Boolean closed;

    public long getRemoteLogId() {
        return remoteLogId;
    }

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

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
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

    // Returns the stored Date itself, so changing the returned object changes this entity.
    public Date getLastTime() {
        return lastTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public Boolean getClosed() {
        return closed;
    }

    public void setRemoteLogId(long remoteLogId) {
        this.remoteLogId = remoteLogId;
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

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = closeTime;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    // Assigns every argument to its field in order; adjacent Strings such as appId and appName,
    // and the three Dates, can be swapped without a compile error.
    public RdAppLog(long remoteLogId, String userId, String username, String alias, String groupId, String groupname, String appId, String appName, String wiseServerName, String console, String ipaddress, Date lastTime, Date startTime, Date closeTime, Boolean closed) {
        this.remoteLogId = remoteLogId;
        this.userId = userId;
        this.username = username;
        this.alias = alias;
        this.groupId = groupId;
        this.groupname = groupname;
        this.appId = appId;
        this.appName = appName;
        this.wiseServerName = wiseServerName;
        this.console = console;
        this.ipaddress = ipaddress;
        this.lastTime = lastTime;
        this.startTime = startTime;
        this.closeTime = closeTime;
        this.closed = closed;
    }

    // JPA needs this no-argument constructor to load rows; it leaves remoteLogId at 0 and every
    // other field null.
    public RdAppLog(){

    }
}
