/*
 * Records one back-end maintenance operation as a JPA entity in table c_operation_log. Each record
 * holds who acted, the target and targetUser acted on, the IP address, the action with its success
 * flag and description, and a single time. It has no close time or closed flag, so each row stands
 * for one point in time and is filled through the setters or the full constructor. Only userId is
 * indexed, and Hibernate caches the entity with the read-write strategy.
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
 * @Description: 监控后台运维日志数据 <p>
 * */
@Entity
@Table(name = "c_operation_log", uniqueConstraints = @UniqueConstraint(columnNames = "id"),
        indexes = {@Index(columnList = "userId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OperationLog extends IdColumnAndExtendProps {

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

    // Free-form String that, with targetUser, names what the operation acted on; no index in the
    // table definition covers either column.
    @Column
    private String target;

    @Column
    private String targetUser;

    @Column
    private String ipaddress;

    @Column
    private String action;

    // Wrapper Boolean, so success may be null; unboxing a null result of getSuccess() throws
    // NullPointerException.
    @Column
	private Boolean success;

    // The longtext definition avoids the 255-character default that the other String columns get
    // in the generated schema.
    @Column(columnDefinition = "longtext")
    private String descri;

    // The only timestamp of the record; TIMESTAMP keeps both date and time of day in the datetime
    // column.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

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

    public String getTarget() {
        return target;
    }

    public String getTargetUser() {
        return targetUser;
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

    public Date getTime() {
        return time;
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

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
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

    public void setTime(Date time) {
        this.time = time;
    }

    public OperationLog(String userId, String username, String alias, String groupId, String groupname, String target,
                        String targetUser, String ipaddress, String action, Boolean success, String descri, Date time){
        // Assigns each argument to the field of the same name; target, targetUser, ipaddress and
        // action are adjacent Strings, so swapping them compiles and stores the values in the
        // wrong columns.
        this.userId = userId;
        this.username = username;
        this.alias = alias;
        this.groupId = groupId;
        this.groupname = groupname;
        this.target = target;
        this.targetUser = targetUser;
        this.ipaddress = ipaddress;
        this.action = action;
        this.success = success;
        this.descri = descri;
        this.time = time;
    }

    // JPA needs this no-argument constructor to load rows; all fields start out null.
    public OperationLog(){

    }
}
