/*
 * Persists one record per remote desktop session as a JPA entity in table c_desktop_log. Each
 * record holds who used which desktop, from which console and IP address, and on which WISE
 * server, plus when the session started, was last active and was closed. Every field is a plain
 * column moved through its getter and setter or set at once by the full constructor, and no method
 * checks or derives a value. The table indexes desktopId and userId, and Hibernate keeps these
 * entities in its second-level cache with the read-write strategy, so changes made through
 * Hibernate refresh the cache while rows changed directly in the table do not.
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
 * @Description: 监控用户远程桌面日志 创建DesktopLog类的远程日志ID长整型数字、用户ID字符串、用户名字符串、用户别名字符串、用户组ID字符串、用户组名字符串、远程桌面ID字符串、远程桌面名称字符串、 是否是虚拟桌面逻辑型数字、WISE服务器名称字符串、用户登录的终端名称字符串、 用户登录的IP地址字符串、远程桌面最后一次操作的时间时间、远程桌面的开始时间时间、远程桌面的关闭时间时间、 表明是否已经关闭的日志逻辑型Boolean类型的十六个属性值。 远程日志ID长整型数字是用来描述远程桌面使用日志的远程ID； 用户ID字符串是用来描述使用远程桌面的用户ID； 用户名字符串是用来描述远程桌面的用户名； 用户别名字符串是是用来描述用户登录的用户别名； 用户组ID字符串是用来描述用户登录的所属分支节点的ID； 用户组名字符串是用来描述用户登录的所属分支节点的名称； 远程桌面ID字符串是用来描述登录的远程桌面的ID； 远程桌面名称字符串是用来描述登录的远程桌面的名称； 是否是虚拟桌面逻辑型数字是用来描述登录的远程桌面是否是虚拟桌面； WISE服务器名称字符串是用来描述远程桌面所在的WISE服务器名称； 用户登录的终端名称字符串是用来描述用户是从哪台终端接入远程桌面的； 用户登录的IP地址字符串是用来描述用户从哪个IP接入远程桌面的； 远程桌面最后一次操作的时间时间是用来描述用户在此远程桌面最后一次操作的时间； 远程桌面的开始时间时间是用来描述远程桌面开始使用的时间； 远程桌面的关闭时间时间是用来描述远程桌面完全被关闭的时间； 表明是否已经关闭的日志逻辑型Boolean类型是用来描述目前远程桌面是否已经关闭了； <p>
 */
@Entity
@Table(name = "c_desktop_log", uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {@Index(columnList = "desktopId"), @Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DesktopLog extends IdColumnAndExtendProps {

    // Primitive long, so it can never be null: an entity built with the no-arg constructor and
    // never given a value stores 0, and that 0 looks the same as a real id of 0.
    @Column
    private long remoteLogId;

    // One of the two indexed columns, so lookups of a user's sessions by this value can use the
    // index; without a length, the generated schema gives it and the other String columns the JPA
    // default of 255 characters.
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

    // Indexed next to userId, so finding every session on one desktop by this id can use the index
    // instead of reading each row.
    @Column
    private String desktopId;

    @Column
    private String desktopName;

    // Wrapper Boolean with three states: true, false, or null when never set; unboxing a null
    // value into a boolean throws NullPointerException.
    @Column
    private Boolean virtualmachine;

    @Column
    private String wiseServerName;

    @Column
    private String console;

    @Column
    private String ipaddress;

    // The columnDefinition fixes the generated column type to datetime, and TIMESTAMP makes JPA
    // keep both date and time of day instead of only the date.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    // Nothing in this class checks that startTime comes before lastTime or closeTime, so the order
    // of the three times is up to the caller.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;

    // Null until set, and independent of closed: to record a session closed at 10:05, the caller
    // sets this to 10:05 and also calls setClosed(true), since neither setter touches the other
    // field.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date closeTime;

    // Wrapper Boolean, so a row can hold null here, and an SQL filter such as closed = false skips
    // those null rows.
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

    // Returns the stored Date object itself, so a caller that mutates it also changes this
    // entity's field.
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

    /**
     * 创建DesktopLog类的远程日志ID长整型数字、用户ID字符串、用户名字符串、用户别名字符串、用户组ID字符串、用户组名字符串、远程桌面ID字符串、远程桌面名称字符串、 是否是虚拟桌面逻辑型数字、WISE服务器名称字符串、用户登录的终端名称字符串、用户登录的IP地址字符串、远程桌面最后一次操作的时间时间、
     * 远程桌面的开始时间时间、远程桌面的关闭时间时间、表明是否已经关闭的日志逻辑型Boolean类型的十六个属性值。
     *
     * @param remoteLogId   远程日志ID长整型数字
     * @param userId        用户ID字符串
     * @param username      用户名字符串
     * @param alias         用户别名字符串
     * @param groupId       用户组ID字符串
     * @param groupname     用户组名字符串
     * @param desktopId     远程桌面ID字符串
     * @param desktopName   远程桌面名称字符串
     * @param virtualmachine 是否是虚拟桌面逻辑型数字
     * @param wiseServerName WISE服务器名称字符串
     * @param console       用户登录的终端名称字符串
     * @param ipaddress     用户登录的IP地址字符串
     * @param lastTime      远程桌面最后一次操作的时间时间
     * @param startTime     远程桌面的开始时间时间
     * @param closeTime     远程桌面的关闭时间时间
     * @param closed        表明是否已经关闭的日志逻辑型Boolean类型
     */
    public DesktopLog(long remoteLogId, String userId, String username, String alias, String groupId,
                      String groupname, String desktopId, String desktopName, Boolean virtualmachine,
                      String wiseServerName, String console, String ipaddress, Date lastTime, Date startTime,
                      Date closeTime, Boolean closed) {
        // Assigns each argument to the field of the same name; the three Dates and the long runs
        // of Strings sit side by side, so swapping two of them compiles and stores the values in
        // the wrong columns.
        this.remoteLogId = remoteLogId;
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
        this.lastTime = lastTime;
        this.startTime = startTime;
        this.closeTime = closeTime;
        this.closed = closed;
    }

    // JPA needs this no-argument constructor to build the entity when loading rows; it leaves
    // every reference field null and remoteLogId at 0.
    public DesktopLog() {
    }
}
