/*
 * Maps each row of table c_user_audit to one recorded event for a user: user name, type, event
 * time, message, IP address and an optional run time. The index on userId supports listing one
 * user's records. The six- and seven-argument constructors differ only in whether runTime is
 * given. toString renders every field for logging.
 */
package com.norvalio.main.api.model.common;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 稽核记录实体类
 */
@Entity
@Table(name = "c_user_audit", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "userId")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Audit extends IdColumn {
    @Column
    private String userId;
    @Column
    private String userName;
    @Column
    private String type;
    // Held as text rather than a datetime column, so how it sorts and compares depends on the
    // format callers write.
    @Column
    private String eventtime;
    // longtext lets the message exceed the default string column length.
    @Column(columnDefinition = "longtext")
    private String message;
    @Column
    private String ipaddr;
    // A boxed Integer that stays null when the six-argument constructor is used.
    @Column
    private Integer runTime;


    // Leaves runTime null; the seven-argument form below sets it as well.
    public Audit(String userId, String userName, String type, String eventtime, String message, String ipaddr) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.eventtime = eventtime;
        this.message = message;
        this.ipaddr = ipaddr;
    }

    // userId is printed without quotes while the other strings are quoted, and null fields appear
    // as the text null; for example, a null ipaddr gives ipaddr='null'.
    @Override
    public String toString() {
        return "Audit{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", type='" + type + '\'' +
                ", eventtime='" + eventtime + '\'' +
                ", message='" + message + '\'' +
                ", ipaddr='" + ipaddr + '\'' +
                ", runTime=" + runTime +
                '}';
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getType() {
        return type;
    }

    public String getEventtime() {
        return eventtime;
    }

    public String getMessage() {
        return message;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public Integer getRunTime() {
        return runTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEventtime(String eventtime) {
        this.eventtime = eventtime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public void setRunTime(Integer runTime) {
        this.runTime = runTime;
    }


    // Same as the six-argument form, and also sets runTime.
    public Audit(String userId, String userName, String type, String eventtime, String message, String ipaddr, Integer runTime) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.eventtime = eventtime;
        this.message = message;
        this.ipaddr = ipaddr;
        this.runTime = runTime;
    }

    // JPA uses this to build instances when it loads rows.
    public Audit() {
    }
}
