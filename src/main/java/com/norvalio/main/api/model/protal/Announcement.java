/*
 * Stores an announcement in table c_announcement: its poster, category, title and body, create and
 * expiry times, and an audience given by allUsers or by selectUsers. Per-user read state is kept
 * in AnnouncementUsers, which holds only an announcementId string. There is no JPA association
 * between the two, so matching rows and removing orphans when an announcement is deleted is up to
 * callers.
 */
package com.norvalio.main.api.model.protal;

import com.norvalio.main.api.model.common.IdColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "c_announcement",
        uniqueConstraints = @UniqueConstraint(columnNames = {"id"})
)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Announcement extends IdColumn {
    @Column
    private String user;
    @Column
    private String category;
    // Title and body are longtext, so they are not limited to 255 characters as category and user
    // are.
    @Column(columnDefinition = "longtext")
    private String title;
    @Column(columnDefinition = "longtext")
    private String descri;
    // Only stored here; nothing in this class compares it with the current time or hides expired
    // rows.
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;
    @Column(columnDefinition = "datetime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
    // A Boolean wrapper, so it may be null; this class does not decide how null relates to
    // selectUsers.
    @Column
    private Boolean allUsers;
    // A single default-length column, so however several users are encoded in it, the whole value
    // must fit in 255 characters.
    @Column
    private String selectUsers;

    public String getUser() {
        return user;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getDescri() {
        return descri;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Boolean getAllUsers() {
        return allUsers;
    }

    public String getSelectUsers() {
        return selectUsers;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescri(String descri) {
        this.descri = descri;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setAllUsers(Boolean allUsers) {
        this.allUsers = allUsers;
    }

    public void setSelectUsers(String selectUsers) {
        this.selectUsers = selectUsers;
    }

    // Takes every field in declaration order; createTime is not filled in automatically, so the
    // caller must pass it.
    public Announcement(String user, String category, String title, String descri, Date expireTime, Date createTime, Boolean allUsers, String selectUsers) {
        this.user = user;
        this.category = category;
        this.title = title;
        this.descri = descri;
        this.expireTime = expireTime;
        this.createTime = createTime;
        this.allUsers = allUsers;
        this.selectUsers = selectUsers;
    }

    // Needed by JPA to load rows; all fields start as null.
    public Announcement() {
    }
}
