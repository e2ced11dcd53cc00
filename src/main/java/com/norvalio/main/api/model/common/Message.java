/*
 * Maps each row of table c_message to a notification for a user, with a title, category, text,
 * payload, stype, completion flag, color and creation time. The indexes on userId and complete
 * support queries such as a user's unfinished messages. The four COLOR_ constants name the color
 * values. showMsg and saveMsg are transient, so they live only on the in-memory object.
 */
package com.norvalio.main.api.model.common;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 通知消息实体类
 */
@Entity
@Table(name = "c_message", uniqueConstraints = {@UniqueConstraint(columnNames = "id")}, indexes = {
        @Index(columnList = "userId"),
        @Index(columnList = "complete")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Message extends IdColumn {
    // These are plain strings, and setColor accepts any string, so nothing limits color to these
    // four values.
    public static final String COLOR_SUCCESS = "success";
    public static final String COLOR_INFO = "info";
    public static final String COLOR_WARNING = "warning";
    public static final String COLOR_ERROR = "error";
    @Column
    private String title;
    @Column
    private String category;
    // message and payload use the default column definition, not longtext like the long text
    // fields in other entities here.
    @Column
    private String message;
    @Column
    private String userId;
    @Column
    private String payload;
    @Column
    private String stype;
    // Indexed; a boxed Boolean, which is null for messages built with the no-argument constructor
    // until it is set.
    @Column
    private Boolean complete;
    @Column
    private String color;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    // showMsg and saveMsg are not persisted: they start false and are false again on any instance
    // loaded from the database.
    @Transient
    private boolean showMsg;
    @Transient
    private boolean saveMsg;


    // category is not a parameter, so it stays null; the primitive complete is autoboxed, so
    // messages built here never have a null complete.
    public Message(String title, String message, String userId, String payload, String stype, boolean complete, String color, Date createTime) {
        this.title = title;
        this.message = message;
        this.userId = userId;
        this.payload = payload;
        this.stype = stype;
        this.complete = complete;
        this.color = color;
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public String getPayload() {
        return payload;
    }

    public String getStype() {
        return stype;
    }

    // Returns the boxed value, which may be null, so unboxing it directly can throw.
    public Boolean getComplete() {
        return complete;
    }

    public String getColor() {
        return color;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public boolean isShowMsg() {
        return showMsg;
    }

    public boolean isSaveMsg() {
        return saveMsg;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setStype(String stype) {
        this.stype = stype;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setShowMsg(boolean showMsg) {
        this.showMsg = showMsg;
    }

    public void setSaveMsg(boolean saveMsg) {
        this.saveMsg = saveMsg;
    }


    // JPA uses this to build instances when it loads rows.
    public Message() {
    }
}
