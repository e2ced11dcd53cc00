/*
 * JPA entity in table c_connected_client that records one client connection. It holds the user and
 * organisation the client belongs to, contact details, IP address, last heartbeat time and client
 * type. Rows are second-level cached read-write and indexed on userId and username. Only the
 * active flag is kept out of the table, so it exists on the in-memory object alone.
 */
package com.norvalio.main.api.model.account;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_connected_client",
        uniqueConstraints = {@UniqueConstraint(columnNames = "id")},
        indexes = {@Index(columnList = "userId"),@Index(columnList = "username")}
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ConnectedClient extends IdColumn {
    /** 用户id */
    @Column
    private String userId;

    /** 用户名 */
    @Column
    private String username;

    /** 组织名 */
    @Column
    private String groupname;

    /** 组织id */
    @Column
    private String groupId;

    /** 用户别名 */
    @Column
    private String alias;

    /** 电子邮箱 */
    private String email;

    /** 手机号码 */
    @Column
    private String phone;

    /** ip地址 */
    @Column
    private String ipaddress;

    /** 发送心跳的时间 */
    @Column
    private Long heartBeat;

    /** client类型 */
    @Column
    private String clientType;

    /** client的激活状态 */
    @Transient
    private Boolean active;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getGroupname() {
        return groupname;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getAlias() {
        return alias;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    // A Long set only through the constructor or setHeartBeat; nothing in this class refreshes it.
    public Long getHeartBeat() {
        return heartBeat;
    }

    public String getClientType() {
        return clientType;
    }

    // Not persisted, so an entity freshly read from the database has null here until a caller sets
    // it.
    public Boolean getActive() {
        return active;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public void setHeartBeat(Long heartBeat) {
        this.heartBeat = heartBeat;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    // Takes all eleven fields in declaration order; the active argument lives only on this
    // instance and is never written to the table.
    public ConnectedClient(String userId, String username, String groupname, String groupId, String alias, String email, String phone, String ipaddress, Long heartBeat, String clientType, Boolean active) {
        this.userId = userId;
        this.username = username;
        this.groupname = groupname;
        this.groupId = groupId;
        this.alias = alias;
        this.email = email;
        this.phone = phone;
        this.ipaddress = ipaddress;
        this.heartBeat = heartBeat;
        this.clientType = clientType;
        this.active = active;
    }

    // Used by JPA when loading rows; every field starts null.
    public ConnectedClient() {
    }
}
