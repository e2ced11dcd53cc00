/*
 * Persists one record per user login as a JPA entity in table c_login_log. Each record holds the
 * user and group, the console and IP address, an action string with its success flag and a
 * free-text description, and the login, last-activity and logout times with a closed flag. All
 * fields are plain columns moved through getters, setters or the full constructor, with no
 * validation or derived values. Only userId is indexed, and Hibernate keeps the entity in its
 * second-level cache with the read-write strategy.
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
 * @Description 监控登录日志信息 创建登录日志LoginLog类的用户ID字符串、用户名字符串、用户别名字符串、用户组ID字符串、用户组名字符串、用户登录的终端名称字符串、 用户登录的IP地址字符串、日志类型字符串、日志记录的操作成功与否逻辑型Boolean类型、 日志描述的详细信息字符串longtext类型、用户最后一次操作的时间时间、用户登录的时间时间、用户完全登出的时间时间、 表明是否已经登出的逻辑型Boolean类型的十四个属性值。 用户ID字符串是用来描述操作用户的ID； 用户名字符串是用来描述操作用户的名称； 用户别名字符串是用来描述操作用户的别名； 用户组ID字符串是用来描述操作用户的所属节点ID； 用户组名字符串是用来描述操作用户的所属节点名称； 用户登录的终端名称字符串是用来描述登录时的终端名称； 用户登录的IP地址字符串是用来描述用户从哪个IP登录的； 日志类型字符串是用来描述本次操作的类型； 日志记录的操作成功与否逻辑型Boolean类型是用来描述本次日志的操作是否成功； 日志描述的详细信息字符串longtext类型是用来描述本次日志的详细信息； 用户最后一次操作的时间时间是用来描述用户最后一次操作的时间； 用户登录的时间时间是用来描述用户登录的时间； 用户完全登出的时间时间是用来描述用户全部登出的时间； 表明是否已经登出的逻辑型Boolean类型是用来描述用户是否已经登出； <p>
 */
@Entity
@Table(name = "c_login_log", uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {@Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LoginLog extends IdColumnAndExtendProps {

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
    private String console;

    @Column
    private String ipaddress;

    // Free-form String with no fixed set of values in this class, so any query that groups or
    // filters by action relies on callers writing the same spelling each time.
    @Column
    private String action;

    // Wrapper Boolean, so success may be null as well as true or false; unboxing getSuccess() into
    // a boolean throws NullPointerException on null.
    @Column
	private Boolean success;

    // The longtext definition lifts the 255-character default that the other String columns get in
    // the generated schema, so long descriptions fit.
    @Column(columnDefinition = "longtext")
    private String descri;

    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    // The class never compares loginTime with logoutTime, so a logout earlier than the login is
    // stored as given.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date loginTime;

    // Stays null until set, and independent of closed: marking a logout means calling both
    // setLogoutTime and setClosed(true).
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date logoutTime;

    // Wrapper Boolean that can be null, and an SQL filter on closed = false leaves null rows out.
    @Column
    private Boolean closed;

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

    public String getConsole() {
        return console;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public String getAction() {
        return action;
    }

	public Boolean getSuccess() {
		return success;
	}

	public String getDescri() {
        return descri;
    }

    // Returns the stored Date reference, so mutating the result changes this entity.
    public Date getLastTime() {
        return lastTime;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public Date getLogoutTime() {
        return logoutTime;
    }

    public Boolean getClosed() {
        return closed;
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

    public void setConsole(String console) {
        this.console = console;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public void setAction(String action) {
        this.action = action;
    }

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public void setLogoutTime(Date logoutTime) {
        this.logoutTime = logoutTime;
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    /**
     * 创建登录日志LoginLog类的用户ID字符串、用户名字符串、用户别名字符串、用户组ID字符串、用户组名字符串、用户登录的终端名称字符串、
     * 用户登录的IP地址字符串、日志类型字符串、日志记录的操作成功与否逻辑型Boolean类型、
     * 日志描述的详细信息字符串longtext类型、用户最后一次操作的时间时间、用户登录的时间时间、用户完全登出的时间时间、
     * 表明是否已经登出的逻辑型Boolean类型的十四个属性值。
     *
     *
     * @param userId 用户ID字符串
     * @param username 用户名字符串
     * @param alias 用户别名字符串
     * @param groupId 用户组ID字符串
     * @param groupname 用户组名字符串
     * @param console 用户登录的终端名称字符串
     * @param ipaddress 用户登录的IP地址字符串
     * @param action 日志类型字符串
     * @param success 日志记录的操作成功与否逻辑型Boolean类型
     * @param descri 日志描述的详细信息字符串longtext类型
     * @param lastTime 用户最后一次操作的时间时间
     * @param loginTime 用户登录的时间时间
     * @param logoutTime 用户完全登出的时间时间
     * @param closed 表明是否已经登出的逻辑型Boolean类型
     */
    public LoginLog(String userId, String username, String alias, String groupId, String groupname, String console,
                    String ipaddress, String action, Boolean success, String descri, Date lastTime, Date loginTime,
                    Date logoutTime, Boolean closed) {
        // Assigns each argument to its field in parameter order; adjacent Strings such as action
        // and descri, and the three adjacent Dates, can be swapped by mistake without a compile
        // error.
        this.userId = userId;
        this.username = username;
        this.alias = alias;
        this.groupId = groupId;
        this.groupname = groupname;
        this.console = console;
        this.ipaddress = ipaddress;
        this.action = action;
        this.success = success;
        this.descri = descri;
        this.lastTime = lastTime;
        this.loginTime = loginTime;
        this.logoutTime = logoutTime;
        this.closed = closed;
    }

    // JPA uses this no-argument constructor to build entities when loading rows; every field
    // starts out null.
    public LoginLog(){

    }
}
